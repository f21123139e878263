/*
 * Entry activity. It obtains an activity-scoped TranslatorViewModel through viewModels() and
 * passes it to CifraApplication as the whole Compose content.
 */
package com.lansadex.cifra33

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val editor: TranslatorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CifraApplication(editor) }
    }
}
