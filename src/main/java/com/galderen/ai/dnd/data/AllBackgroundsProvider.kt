/*
 * Supplies the twelve backgrounds as a callable object, building a fresh list from the
 * BackgroundData entries on each call.
 */
package com.galderen.ai.dnd.data

/**
 * Provider for all D&D 5e backgrounds.
 */
internal object AllBackgroundsProvider : () -> List<Background> {
    /**
     * Callers receive the backgrounds in this order, and a background appears only if it is listed
     * here.
     */
    override fun invoke(): List<Background> = listOf(
        BackgroundData.acolyte,
        BackgroundData.charlatan,
        BackgroundData.criminal,
        BackgroundData.entertainer,
        BackgroundData.folkHero,
        BackgroundData.guildArtisan,
        BackgroundData.hermit,
        BackgroundData.noble,
        BackgroundData.sage,
        BackgroundData.sailor,
        BackgroundData.soldier,
        BackgroundData.urchin
    )
}
