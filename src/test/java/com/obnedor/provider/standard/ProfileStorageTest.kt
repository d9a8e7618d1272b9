/*
 * Checks that profiles are numbered 1 to 10, both in the preference file names and in the stored
 * selection.
 */
package com.obnedor.provider.standard

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileStorageTest {
    @Test fun profileNamesAndSelectionStayInOneToTen() {
        // Profile 1 uses the base name as it is, while any other profile appends _profile_ and its
        // number.
        assertEquals("viewing_library", ProfileStorage.preferenceName("viewing_library", 1))
        assertEquals("viewing_library_profile_10", ProfileStorage.preferenceName("viewing_library", 10))
        assertThrows(IllegalArgumentException::class.java) { ProfileStorage.preferenceName("viewing_library", 11) }

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("profiles", Context.MODE_PRIVATE)
        val selection = ProfileSelection(prefs)
        assertEquals(1, selection.current())
        selection.select(7)
        assertEquals(7, selection.current())
        assertThrows(IllegalArgumentException::class.java) { selection.select(0) }
        // A value out of range, written directly under the key active, is expected to read back as
        // 1 rather than throw.
        prefs.edit().putInt("active", 42).commit()
        assertEquals(1, selection.current())
    }
}
