/*
 * Checks three transformations of DeviceSettings: merging with the phase-one defaults, resolving
 * the interactive mode and normalising for BLE. Between them they show the interactive value
 * living in two places, the top-level field and mode.interactive. Merging fills both, resolving
 * prefers the nested one, and BLE normalisation keeps only the nested one.
 */
package ai.zalberia.app.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    @Test
    fun mergingFillsOnlyMissingSectionsAndAlignsInteractive() {
        val merged = DeviceSettings(
            tomato = DeviceSettings.Tomato(focus = 50, breakMinutes = 10),
            mode = DeviceSettings.Mode(shake = "soft"),
        ).mergedWithPhaseOneDefaults()

        assertEquals(DeviceSettings.Tomato(50, 10), merged.tomato)
        // Sections absent from the input, such as breath and sounds, take their defaults, while
        // the given tomato stays as it was.
        assertEquals(DeviceSettings.Breath("4-4-4-4"), merged.breath)
        assertEquals(DeviceSettings.Sounds("Bamboo"), merged.sounds)
        // The given mode keeps its shake and gains the default interactive, focus.
        assertEquals(DeviceSettings.Mode(interactive = "focus", shake = "soft"), merged.mode)
        assertEquals("focus", merged.interactive)
        assertTrue(DeviceSettings().isEmpty())
    }

    @Test
    fun interactiveModeResolvesNestedFirstAndOnlyFreeOrFocus() {
        // The nested mode wins over the top-level field when both are set.
        assertEquals("free", DeviceSettings(mode = DeviceSettings.Mode("free"), interactive = "focus").resolvedInteractiveMode())
        assertEquals("free", DeviceSettings(interactive = "free").resolvedInteractiveMode())
        // Any value other than free or focus, here party, resolves to focus, as does an absent
        // value.
        assertEquals("focus", DeviceSettings(interactive = "party").resolvedInteractiveMode())
        assertEquals("focus", DeviceSettings().resolvedInteractiveMode())
    }

    @Test
    fun bleNormalisationKeepsChatOnlyWithAPasswordAndDropsEmptyMode() {
        val withPassword = DeviceSettings(chat = DeviceSettings.Chat("1234"), mode = DeviceSettings.Mode(shake = "soft"))
            .normalizedForBle()
        assertEquals(DeviceSettings.Chat("1234"), withPassword.chat)
        // A mode holding only shake is dropped entirely, since shake is not kept for BLE.
        assertNull(withPassword.mode)

        val withoutPassword = DeviceSettings(chat = DeviceSettings.Chat(""), interactive = "free").normalizedForBle()
        assertNull(withoutPassword.chat)
        // The top-level interactive moves into mode and is cleared at the top level.
        assertEquals(DeviceSettings.Mode(interactive = "free"), withoutPassword.mode)
        assertNull(withoutPassword.interactive)
    }
}
