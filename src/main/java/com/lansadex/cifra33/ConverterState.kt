/*
 * Runs the codec in the chosen direction. Swap also returns the opposite direction, so the result
 * can be converted back.
 */
package com.lansadex.cifra33

object ConverterState {
    fun convert(input: String, direction: Direction): String = when (direction) {
        Direction.ENCODE -> CifraCodec.encode(input)
        Direction.DECODE -> CifraCodec.decode(input)
    }

    fun swap(input: String, direction: Direction): Pair<String, Direction> =
        convert(input, direction) to direction.reversed()
}
