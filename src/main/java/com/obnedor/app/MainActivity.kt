package com.obnedor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.obnedor.provider.standard.ProfileSelection

@Composable
fun ProfileApp(onExit: () -> Unit) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one instance rather than constructing a new one.
    val profileSelection = remember { ProfileSelection(context) }
    // Read once on first composition; afterwards this state, not ProfileSelection, decides the
    // profile, so changes must update both.
    var profile by remember { mutableIntStateOf(profileSelection.current()) }

    // Keyed on the profile so the whole source UI is rebuilt when it changes.
    key(profile) {
        SourceApp(
            profile = profile,
            onProfileChange = { value ->
                profileSelection.select(value)
                profile = value
            },
            onExit = onExit,
        )
    }
}
