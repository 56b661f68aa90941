/*
 * Holds one resolved light or dark set of Compose colors for Pads and maps each Mood to its strong
 * or soft spark color. Neither when expression has an else branch, so each must cover every Mood;
 * a new Mood value won't compile until it gets a color in both mappings.
 */
package com.beltenix.pads.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.beltenix.pads.domain.Mood

/**
 * Pads' whole color set for one resolved mode (light or dark), as Compose
 * [Color]s.
 */
@Immutable
data class PadsColors(
    // ── Functional surfaces ───────────────────────────────────────────
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,
    val line: Color,
    val lineStrong: Color,
    val ink: Color,
    val inkMuted: Color,

    // ── Actions & selection ───────────────────────────────────────────
    val primary: Color,
    val onPrimary: Color,
    val primarySoft: Color,
    val onPrimarySoft: Color,

    // ── Palette ───────────────────────────────────────────────────────
    val harbour: Color,
    val harbourSoft: Color,
    val sky: Color,
    val skySoft: Color,
    val sand: Color,
    val sandSoft: Color,
    val sandInk: Color,
    val clay: Color,
    val claySoft: Color,

    // ── States ────────────────────────────────────────────────────────
    val danger: Color,
    val dangerSoft: Color,
    val focus: Color,

    // ── Mood sparks ───────────────────────────────────────────────────
    val moodGreat: Color,
    val moodGreatSoft: Color,
    val moodOk: Color,
    val moodOkSoft: Color,
    val moodFlat: Color,
    val moodFlatSoft: Color,
    val moodBad: Color,
    val moodBadSoft: Color,

    /** True for the dark color set. */
    val isDark: Boolean,
) {
    /**
     * Returns the strong spark color for a mood from this set's own fields, so the result follows
     * whichever mode this set was built for.
     */
    fun mood(m: Mood): Color = when (m) {
        Mood.GREAT -> moodGreat
        Mood.OK -> moodOk
        Mood.FLAT -> moodFlat
        Mood.BAD -> moodBad
    }

    /**
     * Returns the paired soft tone, matching mood() branch for branch: Mood.BAD gives moodBadSoft
     * where mood() gives moodBad.
     */
    fun moodSoft(m: Mood): Color = when (m) {
        Mood.GREAT -> moodGreatSoft
        Mood.OK -> moodOkSoft
        Mood.FLAT -> moodFlatSoft
        Mood.BAD -> moodBadSoft
    }
}
