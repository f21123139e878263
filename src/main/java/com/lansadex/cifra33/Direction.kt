/*
 * The two conversion directions; reversed flips one into the other.
 */
package com.lansadex.cifra33

enum class Direction { ENCODE, DECODE; fun reversed() = if (this == ENCODE) DECODE else ENCODE }
