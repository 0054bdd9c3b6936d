/*
 * Builds the app's Compose theme from optional settings plus per-user overrides, and exposes it to
 * the rest of the UI. TaxiTheme checks each string option against its own allowed set and falls
 * back to a default when the value is missing or unknown. It then derives a TaxiPalette from the
 * preset, the brand colors and light or dark mode, publishes it through LocalTaxiPalette and maps
 * it onto a Material3 color scheme and Shapes. The top-level getters and the taxiShine modifier
 * read that palette, so outside TaxiTheme they see DefaultTaxiPalette.
 */
package cy.com.taxi.limassol.shared

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils

/**
 * Light palette used as the composition local's default and as the fallback for unparseable brand
 * colors. Light-mode TaxiTheme also reuses its ink, muted, danger and greenSoft. Fields it does
 * not pass, such as cardStyle or cornerRadius, take whatever defaults TaxiPalette declares.
 */
private val DefaultTaxiPalette = TaxiPalette(
    orange = Color(0xFFFFA51F),
    yellow = Color(0xFFFFD45A),
    orangeSoft = Color(0xFFFFF1D6),
    yellowSoft = Color(0xFFFFF8D8),
    greenSoft = Color(0xFFEAF8EF),
    ink = Color(0xFF171A1D),
    green = Color(0xFF20915A),
    background = Color(0xFFF2F5F8),
    card = Color(0xF0FFFFFF),
    muted = Color(0xFF6F7379),
    danger = Color(0xFFC64A45),
    dark = false,
    divider = Color(0xFFE4E1DA),
    info = Color(0xFF2383F4),
    accent = Color(0xFF8B5CF6)
)

/**
 * A static local does not track which composables read it, so providing a new palette recomposes
 * the whole content under TaxiTheme.
 */
private val LocalTaxiPalette = staticCompositionLocalOf { DefaultTaxiPalette }
val taxiOrange @Composable get() = LocalTaxiPalette.current.orange
val taxiYellow @Composable get() = LocalTaxiPalette.current.yellow
val taxiOrangeSoft @Composable get() = LocalTaxiPalette.current.orangeSoft
val taxiYellowSoft @Composable get() = LocalTaxiPalette.current.yellowSoft
val taxiGreenSoft @Composable get() = LocalTaxiPalette.current.greenSoft
val taxiBlack @Composable get() = LocalTaxiPalette.current.ink
val taxiGreen @Composable get() = LocalTaxiPalette.current.green
val taxiSurface @Composable get() = LocalTaxiPalette.current.background
val taxiCard @Composable get() = LocalTaxiPalette.current.card
val taxiMuted @Composable get() = LocalTaxiPalette.current.muted
val taxiDanger @Composable get() = LocalTaxiPalette.current.danger
val taxiDivider @Composable get() = LocalTaxiPalette.current.divider
val taxiInfo @Composable get() = LocalTaxiPalette.current.info
val taxiAccent @Composable get() = LocalTaxiPalette.current.accent
val taxiIsDark @Composable get() = LocalTaxiPalette.current.dark
val taxiCardStyle @Composable get() = LocalTaxiPalette.current.cardStyle
val taxiSurfaceStyle @Composable get() = LocalTaxiPalette.current.surfaceStyle
val taxiCompact @Composable get() = LocalTaxiPalette.current.compact
val taxiRadiusLarge @Composable get() = LocalTaxiPalette.current.cornerRadius.dp
/**
 * Derived from the large radius with a floor, so small themes keep some rounding. For example, a
 * radius of 36 gives 30 here and 24 for the small radius, while 14 gives 14 and 10.
 */
val taxiRadiusMedium @Composable get() = (LocalTaxiPalette.current.cornerRadius - 6).coerceAtLeast(14).dp
val taxiRadiusSmall @Composable get() = (LocalTaxiPalette.current.cornerRadius - 12).coerceAtLeast(10).dp

val taxiShapeStyle @Composable get() = LocalTaxiPalette.current.shapeStyle
val taxiUiScale @Composable get() = LocalTaxiPalette.current.uiScale
val taxiMotionStyle @Composable get() = LocalTaxiPalette.current.motionStyle
val taxiWaveIntensity @Composable get() = LocalTaxiPalette.current.waveIntensity
val taxiShineEnabled @Composable get() = LocalTaxiPalette.current.shineEnabled

// Sweeps a faint white highlight across the content when shine is enabled.
fun Modifier.taxiShine(enabled: Boolean = true): Modifier = composed {
    // Both the caller's flag and the palette's shineEnabled must be true. Otherwise the modifier
    // adds no drawing and never starts the infinite transition.
    if (!enabled || !LocalTaxiPalette.current.shineEnabled) {
        this
    } else {
        // composed gives each modified element its own remembered transition, so separate buttons
        // animate independently.
        val transition = rememberInfiniteTransition(label = "taxiShine")
        // Runs linearly from -0.8 to 1.8 every 1900 ms and then jumps back. With a band reaching
        // 0.30 of the width on each side of centre, the band lies fully left of the content at
        // -0.8 (it ends at -0.5w) and fully right of it at 1.8 (it starts at 1.5w).
        val progress by transition.animateFloat(
            initialValue = -0.8f,
            targetValue = 1.8f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 1900,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            ),
            label = "taxiShineProgress"
        )
        drawWithContent {
            // The content is drawn first so the highlight overlays it rather than sitting
            // underneath.
            drawContent()
            // A zero-width or zero-height layout gets no gradient.
            if (size.width > 0f && size.height > 0f) {
                val center = size.width * progress
                val width = size.width * 0.30f
                // Fills the whole bounds with a diagonal gradient running from the top at center
                // minus width to the bottom at center plus width. Only the middle stop is visible,
                // at 14% white, and the rest of the rect stays transparent.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.14f),
                            Color.Transparent
                        ),
                        start = androidx.compose.ui.geometry.Offset(center - width, 0f),
                        end = androidx.compose.ui.geometry.Offset(center + width, size.height)
                    )
                )
            }
        }
    }
}

/**
 * Accepts six- or eight-digit hex with or without a leading # and surrounding spaces. For example,
 * " #FFA51F " becomes "#FFA51F". Any other length returns the fallback, and so do characters that
 * parseColor rejects, because its exception is caught by runCatching.
 */
private fun parseHex(value: String, fallback: Color): Color =
    runCatching {
        val clean = value.trim().removePrefix("#")
        if (clean.length == 6 || clean.length == 8) Color(android.graphics.Color.parseColor("#$clean")) else fallback
    }.getOrDefault(fallback)

/**
 * Converts each float channel to 0–255 by truncation, then lets ColorUtils interpolate ARGB. A
 * ratio of 0 returns a and 1 returns b, so 0.85 keeps only 15% of a.
 */
private fun blend(a: Color, b: Color, ratio: Float): Color = Color(
    ColorUtils.blendARGB(
        android.graphics.Color.argb((a.alpha * 255).toInt(), (a.red * 255).toInt(), (a.green * 255).toInt(), (a.blue * 255).toInt()),
        android.graphics.Color.argb((b.alpha * 255).toInt(), (b.red * 255).toInt(), (b.green * 255).toInt(), (b.blue * 255).toInt()),
        ratio
    )
)

/**
 * The preset names TaxiTheme accepts, both from settings and from presetOverride. The set is
 * rebuilt on every call.
 */
private fun supportedPreset(value: String): Boolean = value in setOf(
    "taxi_signature", "taxi_classic", "cyprus_sunset", "executive_gold", "coastal_blue",
    "graphite", "midnight_blue", "mediterranean_teal", "emerald_night", "royal_purple",
    "pearl_white", "neon_city"
)

@Composable
fun TaxiTheme(
    settings: AppSettings? = null,
    modeOverride: String? = null,
    presetOverride: String? = null,
    densityOverride: String? = null,
    shapeOverride: String? = null,
    sizeOverride: String? = null,
    content: @Composable () -> Unit
) {
    // A missing setting becomes a blank string, which fails parseHex's length check and yields the
    // default color.
    val brandOrange = parseHex(settings?.accent ?: "", DefaultTaxiPalette.orange)
    val brandYellow = parseHex(settings?.accentSecondary ?: "", DefaultTaxiPalette.yellow)
    val brandGreen = parseHex(settings?.success ?: "", DefaultTaxiPalette.green)
    // appTheme is consulted only when darkMode is present but blank. A null darkMode, or null
    // settings, gives an empty string, which later resolves to the system setting.
    val configuredTheme = settings?.darkMode?.ifBlank { settings.appTheme }.orEmpty()
    // The user's choice only applies when the configured theme doesn't force dark or light.
    val requestedMode = if (
        configuredTheme !in listOf("dark", "light") &&
        settings?.allowUserDarkMode == true &&
        modeOverride in listOf("dark", "light")
    ) modeOverride.orEmpty() else configuredTheme
    // Any value other than "dark" or "light", including "system" or an empty string, follows the
    // device setting.
    val darkTheme = when (requestedMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // An unknown or missing preset falls back to taxi_signature. The override wins only when the
    // settings allow it and the name is supported.
    val configuredPreset = settings?.themePreset?.takeIf { supportedPreset(it) } ?: "taxi_signature"
    val themePreset = if (settings?.allowUserThemePreset == true && presetOverride != null && supportedPreset(presetOverride)) {
        presetOverride
    } else {
        configuredPreset
    }
    val cardStyle = settings?.cardStyle?.takeIf { it in setOf("soft", "outlined", "elevated", "glass", "floating", "layered") } ?: "glass"
    val surfaceStyle = settings?.surfaceStyle?.takeIf { it in setOf("warm", "clean", "glass", "frosted", "gradient") } ?: "frosted"
    val configuredDensity = settings?.contentDensity?.takeIf { it in setOf("comfortable", "compact", "spacious") } ?: "comfortable"
    // The !! cannot throw, because a null override fails the set check and takes the configured
    // value instead.
    val contentDensity = if (
        settings?.allowUserDensity == true &&
        densityOverride in setOf("comfortable", "compact", "spacious")
    ) densityOverride!! else configuredDensity
    // Only "compact" sets the palette's compact flag; "spacious" and "comfortable" both leave it
    // false.
    val compactMode = contentDensity == "compact"
    val configuredShape = settings?.shapeStyle?.takeIf { it in setOf("balanced", "curvy", "wavy", "capsule", "squircle") } ?: "squircle"
    val shapeStyle = if (
        settings?.allowUserShapeStyle == true &&
        shapeOverride in setOf("balanced", "curvy", "wavy", "capsule", "squircle")
    ) shapeOverride!! else configuredShape
    val configuredSize = settings?.uiSize?.takeIf { it in setOf("small", "standard", "large", "extra_large") } ?: "standard"
    val uiSize = if (
        settings?.allowUserSizeScale == true &&
        sizeOverride in setOf("small", "standard", "large", "extra_large")
    ) sizeOverride!! else configuredSize
    // Unknown sizes cannot reach here, so "standard" is the only value that takes the 1.0 branch.
    val uiScale = when (uiSize) {
        "small" -> 0.90f
        "large" -> 1.08f
        "extra_large" -> 1.16f
        else -> 1.0f
    }
    val motionStyle = settings?.motionStyle?.takeIf { it in setOf("calm", "soft", "elastic", "fluid") } ?: "fluid"
    val waveIntensity = settings?.waveIntensity?.takeIf { it in setOf("off", "soft", "medium", "bold") } ?: "soft"
    // Settings are clamped to 14–48, and a missing value uses 36. For example, 20 with "capsule"
    // becomes 40, 48 with "squircle" is capped at 44, and null with "squircle" stays 36.
    val baseRadius = (settings?.cornerRadius ?: 36).coerceIn(14, 48)
    // Each shape style enforces its own minimum corner radius.
    val effectiveRadius = when (shapeStyle) {
        "balanced" -> baseRadius
        "curvy" -> maxOf(baseRadius, 32)
        "wavy" -> maxOf(baseRadius, 30)
        "capsule" -> maxOf(baseRadius, 40)
        "squircle" -> maxOf(baseRadius, 34).coerceAtMost(44)
        else -> baseRadius
    }.coerceIn(14, 48)

    // Rebuilt only when one of these keys changes. shineEnabled is left out and applied afterwards
    // with copy, so toggling it does not recompute any blends.
    val palette = remember(brandOrange, brandYellow, brandGreen, darkTheme, themePreset, cardStyle, surfaceStyle, compactMode, effectiveRadius, shapeStyle, uiScale, motionStyle, waveIntensity) {
        // Some presets blend the brand accent with a fixed color, so a custom accent still tints
        // the result. Others replace it outright. taxi_classic is not listed and uses brandOrange
        // unchanged.
        val seedOrange = when (themePreset) {
            "cyprus_sunset" -> blend(brandOrange, Color(0xFFFF6B00), 0.30f)
            "executive_gold" -> blend(brandOrange, Color(0xFFD4A017), 0.58f)
            "coastal_blue" -> Color(0xFF2E6EDB)
            "mediterranean_teal" -> Color(0xFF18B8A6)
            "midnight_blue" -> Color(0xFF4B8DFF)
            "graphite" -> Color(0xFFFFB629)
            "emerald_night" -> Color(0xFF2ECF86)
            "royal_purple" -> Color(0xFF8C6CFF)
            "pearl_white" -> Color(0xFFD59E24)
            "neon_city" -> Color(0xFF00C2FF)
            "taxi_signature" -> blend(brandOrange, Color(0xFFFFA51F), 0.28f)
            else -> brandOrange
        }
        // taxi_signature, taxi_classic and cyprus_sunset keep the configured secondary color here.
        val seedYellow = when (themePreset) {
            "executive_gold" -> blend(brandYellow, Color(0xFFF5D76E), 0.55f)
            "coastal_blue" -> Color(0xFFFFC857)
            "mediterranean_teal" -> Color(0xFFFFD166)
            "midnight_blue" -> Color(0xFF70D6FF)
            "graphite" -> Color(0xFFFFD166)
            "emerald_night" -> Color(0xFFFFD166)
            "royal_purple" -> Color(0xFFFFC857)
            "pearl_white" -> Color(0xFFFFD76A)
            "neon_city" -> Color(0xFFFF4FD8)
            else -> brandYellow
        }
        if (darkTheme) {
            // Page color for dark mode. Presets not listed share the same fallback.
            val darkPage = when (themePreset) {
                "graphite" -> Color(0xFF0F1115)
                "coastal_blue", "midnight_blue" -> Color(0xFF081426)
                "mediterranean_teal" -> Color(0xFF071B1B)
                "emerald_night" -> Color(0xFF071913)
                "royal_purple" -> Color(0xFF151020)
                "neon_city" -> Color(0xFF081018)
                else -> Color(0xFF121418)
            }
            val darkCard = when (cardStyle) {
                "outlined" -> Color(0xF016191E)
                else -> Color(0xF51B1E23)
            }
            // The soft variants are the seeds blended 76–85% toward the dark page, giving muted
            // tints that sit on the background.
            TaxiPalette(
                orange = seedOrange,
                orangeSoft = blend(seedOrange, darkPage, 0.76f),
                yellow = seedYellow,
                yellowSoft = blend(seedYellow, darkPage, 0.82f),
                ink = Color(0xFFF8FAFC),
                green = brandGreen,
                greenSoft = blend(brandGreen, darkPage, 0.85f),
                background = darkPage,
                card = darkCard,
                muted = Color(0xFFB7BDC6),
                danger = Color(0xFFF0716A),
                divider = Color.White.copy(alpha = 0.10f),
                info = Color(0xFF3B82F6),
                accent = Color(0xFF8B5CF6),
                dark = true,
                cardStyle = cardStyle,
                surfaceStyle = surfaceStyle,
                compact = compactMode,
                cornerRadius = effectiveRadius,
                shapeStyle = shapeStyle,
                uiScale = uiScale,
                motionStyle = motionStyle,
                waveIntensity = waveIntensity
            )
        } else {
            // Only the fallback branch, which covers taxi_signature, taxi_classic and graphite,
            // depends on surfaceStyle.
            val lightBackground = when (themePreset) {
                "executive_gold" -> Color(0xFFF8F4EA)
                "coastal_blue" -> Color(0xFFF4F7FB)
                "cyprus_sunset" -> Color(0xFFF9F5F0)
                "mediterranean_teal" -> Color(0xFFF1FAF8)
                "midnight_blue" -> Color(0xFFF3F7FC)
                "royal_purple" -> Color(0xFFF7F4FB)
                "pearl_white" -> Color(0xFFFFFEFA)
                "emerald_night" -> Color(0xFFF3F9F5)
                "neon_city" -> Color(0xFFF3F9FB)
                else -> if (surfaceStyle == "clean") Color(0xFFF5F7FA) else DefaultTaxiPalette.background
            }
            // Chosen by surfaceStyle rather than cardStyle. "warm" falls to the last branch.
            val lightCard = when (surfaceStyle) {
                "clean" -> Color(0xFFFDFEFF)
                "gradient" -> Color(0xF7FBFCFF)
                "frosted", "glass" -> Color.White.copy(alpha = 0.88f)
                else -> Color(0xFFF9FAFC)
            }
            // In light mode, only the orange and yellow soft colors are blended toward white;
            // greenSoft, ink, muted and danger come from the default palette.
            TaxiPalette(
                orange = seedOrange,
                orangeSoft = blend(seedOrange, Color.White, 0.85f),
                yellow = seedYellow,
                yellowSoft = blend(seedYellow, Color.White, 0.88f),
                ink = DefaultTaxiPalette.ink,
                green = brandGreen,
                greenSoft = DefaultTaxiPalette.greenSoft,
                background = lightBackground,
                card = lightCard,
                muted = DefaultTaxiPalette.muted,
                danger = DefaultTaxiPalette.danger,
                divider = Color(0xFFD9E0E7),
                info = Color(0xFF2563EB),
                accent = Color(0xFF7C3AED),
                dark = false,
                cardStyle = cardStyle,
                surfaceStyle = surfaceStyle,
                compact = compactMode,
                cornerRadius = effectiveRadius,
                shapeStyle = shapeStyle,
                uiScale = uiScale,
                motionStyle = motionStyle,
                waveIntensity = waveIntensity
            )
        }
    }

    // A missing settings object or flag enables shine. taxiShine then still honours its own
    // enabled parameter.
    val activePalette = palette.copy(
        shineEnabled = settings?.buttonShineEnabled ?: true
    )


    val radius = activePalette.cornerRadius
    // Material shape sizes step down from the palette radius, each with a floor. A radius of 36
    // gives 20, 25, 30, 36 and 42, and extraLarge is capped at 44.
    val shapes = remember(radius) {
        Shapes(
            extraSmall = RoundedCornerShape((radius - 16).coerceAtLeast(8).dp),
            small = RoundedCornerShape((radius - 11).coerceAtLeast(12).dp),
            medium = RoundedCornerShape((radius - 6).coerceAtLeast(16).dp),
            large = RoundedCornerShape(radius.dp),
            extraLarge = RoundedCornerShape((radius + 6).coerceAtMost(44).dp)
        )
    }

    // Both schemes use the same field mapping. Only the Material base scheme differs, and that
    // base supplies every role not set here.
    val colors = if (darkTheme) {
        darkColorScheme(
            primary = activePalette.orange,
            onPrimary = Color.Black,
            secondary = activePalette.yellow,
            onSecondary = Color.Black,
            tertiary = activePalette.green,
            background = activePalette.background,
            onBackground = activePalette.ink,
            surface = activePalette.card,
            onSurface = activePalette.ink,
            error = activePalette.danger
        )
    } else {
        lightColorScheme(
            primary = activePalette.orange,
            onPrimary = Color.Black,
            secondary = activePalette.yellow,
            onSecondary = Color.Black,
            tertiary = activePalette.green,
            background = activePalette.background,
            onBackground = activePalette.ink,
            surface = activePalette.card,
            onSurface = activePalette.ink,
            error = activePalette.danger
        )
    }

    // Both locals must be provided around MaterialTheme so the content sees the palette getters
    // and the settings together. Without this provider, the getters would read DefaultTaxiPalette.
    CompositionLocalProvider(
        LocalTaxiPalette provides activePalette,
        LocalTaxiMapSettings provides settings
    ) {
        MaterialTheme(colorScheme = colors, shapes = shapes, content = content)
    }
}
