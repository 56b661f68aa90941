/*
 * Defines the app's light and dark palettes, its type scale and its corner shapes, and applies
 * them through the PadsTheme composable. The palette chosen by the dark flag is exposed twice: as
 * the LocalPadsColors composition local, which the PadsTheme object's colors accessor reads, and
 * as a Material ColorScheme built by scheme(). Stock Material components and code that reads the
 * custom palette directly therefore see the same colours. Typography and shapes do not depend on
 * the flag.
 */
package com.beltenix.pads.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The arguments are positional, so their order must match the PadsColors constructor parameters
 * exactly. A swap compiles silently and only shows up as wrong colours.
 */
val LightPads = PadsColors(
    Color(0xFFF5F3EE),
    Color(0xFFFFFFFF),
    Color(0xFFECE9E2),
    Color(0xFFD9D5CC),
    Color(0xFF7D868C),
    Color(0xFF1D2A33),
    Color(0xFF55626B),
    Color(0xFF2D6B67),
    Color(0xFFFFFFFF),
    Color(0xFFDCEBE7),
    Color(0xFF1F4F4C),
    Color(0xFF22384C),
    Color(0xFFE1E7ED),
    Color(0xFF4F7A9C),
    Color(0xFFE0E9F1),
    Color(0xFFC7A57B),
    Color(0xFFF3E7D6),
    Color(0xFF6E4E2A),
    Color(0xFF9A6A63),
    Color(0xFFF3E4E1),
    Color(0xFFA0433A),
    Color(0xFFF7E3E0),
    Color(0xFF3F6E93),
    Color(0xFF3E8574),
    Color(0xFFDDEEE8),
    Color(0xFF4C7A9E),
    Color(0xFFDFE8F1),
    Color(0xFF7A7369),
    Color(0xFFECE8E2),
    Color(0xFF5A5778),
    Color(0xFFE6E4EF),
    false,
)

/**
 * This palette is in the same positional order as LightPads, so any new PadsColors field must be
 * added to both palettes at the same position.
 */
val DarkPads = PadsColors(
    Color(0xFF10171D),
    Color(0xFF172129),
    Color(0xFF0B1115),
    Color(0xFF2A3741),
    Color(0xFF5E6D77),
    Color(0xFFE8EDEF),
    Color(0xFFA2AFB6),
    Color(0xFF7CC2B8),
    Color(0xFF0C1B1A),
    Color(0xFF1C3432),
    Color(0xFFBFE3DD),
    Color(0xFFA9C2D8),
    Color(0xFF1C2733),
    Color(0xFF8FB4D3),
    Color(0xFF1D2C38),
    Color(0xFFD8BB93),
    Color(0xFF33291D),
    Color(0xFFEBD3B2),
    Color(0xFFD9A9A1),
    Color(0xFF36272A),
    Color(0xFFE58A7F),
    Color(0xFF3A211E),
    Color(0xFF8FB4D3),
    Color(0xFF74C2AF),
    Color(0xFF1B3330),
    Color(0xFF94BBD8),
    Color(0xFF1C2B38),
    Color(0xFFB3ACA2),
    Color(0xFF2A2724),
    Color(0xFFA7A3CC),
    Color(0xFF25243A),
    true,
)

/**
 * Maps palette roles onto Material slots, and many slots share one value. The Lowest, Low, plain
 * and High surfaceContainer tiers all use surfaceRaised, while Highest uses surfaceSunken.
 * onSecondary, onTertiary and onError also use surfaceRaised.
 */
private fun PadsColors.scheme(): ColorScheme {
    // Starting from the Material default for the matching brightness means any ColorScheme slot
    // not named in copy keeps that default.
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primarySoft,
        onPrimaryContainer = onPrimarySoft,
        secondary = harbour,
        onSecondary = surfaceRaised,
        secondaryContainer = harbourSoft,
        onSecondaryContainer = ink,
        tertiary = sandInk,
        onTertiary = surfaceRaised,
        tertiaryContainer = sandSoft,
        onTertiaryContainer = ink,
        background = surface,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        surfaceVariant = surfaceSunken,
        onSurfaceVariant = inkMuted,
        surfaceContainerLowest = surfaceRaised,
        surfaceContainerLow = surfaceRaised,
        surfaceContainer = surfaceRaised,
        surfaceContainerHigh = surfaceRaised,
        surfaceContainerHighest = surfaceSunken,
        outline = lineStrong,
        outlineVariant = line,
        error = danger,
        onError = surfaceRaised,
        errorContainer = dangerSoft,
        onErrorContainer = ink,
        inverseSurface = ink,
        inverseOnSurface = surface,
        inversePrimary = primarySoft,
        scrim = Color.Black,
    )
}

/**
 * This delegates to the lazy PadsFonts.lexend. The font family is therefore built on the first
 * read, which happens when style() runs while PadsTypography initialises.
 */
val lexend: FontFamily get() = PadsFonts.lexend

// Type substrate, all roles set in Lexend.
private fun style(
    size: Int,
    line: Int,
    weight: FontWeight,
    tracking: Double = 0.0,
) = TextStyle(
    fontFamily = lexend,
    fontSize = size.sp,
    fontWeight = weight,
    letterSpacing = tracking.em,
    lineHeight = line.sp,
)

/**
 * Each entry is style(size, lineHeight, weight, tracking). For example, bodySmall is 13sp on an
 * 18sp line with 0.01em tracking, which adds about 0.13sp per character. displayLarge and
 * headlineLarge are not passed, so they keep Material's default styles.
 */
val PadsTypography = Typography(
    displayMedium = style(34, 40, FontWeight.Normal, -0.01),
    displaySmall = style(34, 40, FontWeight.Normal, -0.01),
    headlineMedium = style(26, 32, FontWeight.Medium),
    headlineSmall = style(26, 32, FontWeight.Medium),
    titleLarge = style(20, 28, FontWeight.Medium),
    titleMedium = style(18, 26, FontWeight.Medium),
    titleSmall = style(16, 24, FontWeight.Medium),
    bodyLarge = style(18, 28, FontWeight.Normal),
    bodyMedium = style(16, 24, FontWeight.Normal),
    bodySmall = style(13, 18, FontWeight.Normal, 0.01),
    labelLarge = style(15, 20, FontWeight.Medium, 0.01),
    labelMedium = style(13, 18, FontWeight.Medium, 0.01),
    labelSmall = style(12, 16, FontWeight.Medium, 0.01),
)

// Radius substrate: 10 for the small shapes, 16 medium, 24 large.
val PadsShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Composables read outside any PadsTheme get LightPads. Because the local is static, providing a
 * different palette recomposes the whole subtree under the provider.
 */
val LocalPadsColors: ProvidableCompositionLocal<PadsColors> = staticCompositionLocalOf { LightPads }

@Composable
fun PadsTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Both scheme() and the provider derive from this single choice, which keeps the custom
    // palette and the Material scheme in step.
    val p = if (dark) DarkPads else LightPads
    CompositionLocalProvider(LocalPadsColors provides p) {
        // MaterialTheme is nested inside the provider, so the content sees both the custom palette
        // and the Material theme. scheme() is rebuilt on each recomposition of PadsTheme.
        MaterialTheme(
            colorScheme = p.scheme(),
            shapes = PadsShapes,
            typography = PadsTypography,
            content = content,
        )
    }
}
