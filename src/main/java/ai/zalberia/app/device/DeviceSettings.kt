/*
 * Holds optional groups of device settings, tells whether any meaningful value is set, fills
 * missing groups from fixed defaults, and prepares a copy for BLE transfer. The interactive mode
 * can live in either the top-level interactive field or mode.interactive.
 * mergedWithPhaseOneDefaults copies it up to the top level, while normalizedForBle folds it into
 * mode and clears the top level.
 */
package ai.zalberia.app.device

data class DeviceSettings(
    val tomato: Tomato? = null,
    val breath: Breath? = null,
    val sounds: Sounds? = null,
    val chat: Chat? = null,
    val chip: ChipSettings? = null,
    val main: Main? = null,
    val mode: Mode? = null,
    val password: String? = null,
    val interactive: String? = null,
) {
    /**
     * Only these fields count, so a Chat whose password is blank still leaves the settings empty.
     */
    fun isEmpty(): Boolean =
        mode?.interactive.isNullOrBlank() &&
            interactive.isNullOrBlank() &&
            mode?.shake.isNullOrBlank() &&
            chat?.password.isNullOrBlank() &&
            password.isNullOrBlank() &&
            main?.background.isNullOrBlank() &&
            sounds?.sound.isNullOrBlank() &&
            breath?.rhythm.isNullOrBlank() &&
            tomato == null &&
            chip?.tempWarning == null

    /**
     * A non-null but blank mode.interactive still hides a set top-level value, and then resolves
     * to "focus".
     */
    fun resolvedInteractiveMode(): String =
        when (mode?.interactive ?: interactive ?: "focus") {
            "free" -> "free"
            else -> "focus"
        }

    fun mergedWithPhaseOneDefaults(): DeviceSettings {
        val defaults = phaseOneDefaults()
        // Groups that are present are kept whole and only null groups are replaced, so a present
        // mode without interactive gets "focus".
        val merged = copy(
            tomato = tomato ?: defaults.tomato,
            breath = breath ?: defaults.breath,
            sounds = sounds ?: defaults.sounds,
            mode = (mode ?: defaults.mode)?.let { current ->
                if (current.interactive != null) {
                    current
                } else {
                    current.copy(interactive = defaults.mode?.interactive)
                }
            },
        )
        // The top-level interactive value is kept if it is set, otherwise it mirrors mode's value.
        return merged.copy(interactive = merged.interactive ?: merged.mode?.interactive)
    }

    fun normalizedForBle(): DeviceSettings {
        // For example, with mode null and interactive "free", the result is Mode(interactive =
        // "free").
        val normalizedMode = mode?.copy(
            interactive = mode.interactive ?: interactive?.takeIf { it.isNotBlank() },
        ) ?: interactive
            ?.takeIf { it.isNotBlank() }
            ?.let { Mode(interactive = it) }
        // Shake is always cleared, so mode survives only with a non-blank interactive value.
        return copy(
            chat = chat?.takeUnless { it.password.isNullOrBlank() },
            mode = normalizedMode
                ?.copy(shake = null)
                ?.takeUnless { it.interactive.isNullOrBlank() && it.shake.isNullOrBlank() },
            interactive = null,
        )
    }

    data class Tomato(
        val focus: Int,
        val breakMinutes: Int,
    )

    data class Breath(
        val rhythm: String,
    )

    data class Sounds(
        val sound: String,
    )

    data class Chat(
        val password: String?,
    )

    data class ChipSettings(
        val tempWarning: Double?,
    )

    data class Main(
        val background: String,
    )

    data class Mode(
        val interactive: String? = null,
        val shake: String? = null,
    )

    companion object {
        /**
         * Chat, chip, main and password stay null here.
         */
        fun phaseOneDefaults(): DeviceSettings = DeviceSettings(
            tomato = Tomato(
                focus = 25,
                breakMinutes = 5,
            ),
            breath = Breath(rhythm = "4-4-4-4"),
            sounds = Sounds(sound = "Bamboo"),
            mode = Mode(interactive = "focus"),
        )
    }
}
