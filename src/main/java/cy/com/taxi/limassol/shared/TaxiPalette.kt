/*
 * Holds one immutable set of theme values; being a data class, it lets a variant be made with copy
 * and compares palettes field by field.
 */
package cy.com.taxi.limassol.shared

import androidx.compose.ui.graphics.Color

/**
 * The fifteen colour and flag parameters have no defaults and must be passed; the nine style
 * settings after them default to glass cards, frosted surfaces, radius 36, scale 1 and shine on.
 */
internal data class TaxiPalette(
    val orange: Color,
    val yellow: Color,
    val orangeSoft: Color,
    val yellowSoft: Color,
    val greenSoft: Color,
    val ink: Color,
    val green: Color,
    val background: Color,
    val card: Color,
    val muted: Color,
    val danger: Color,
    val dark: Boolean,
    val divider: Color,
    val info: Color,
    val accent: Color,
    val cardStyle: String = "glass",
    val surfaceStyle: String = "frosted",
    val compact: Boolean = false,
    val cornerRadius: Int = 36,
    val shapeStyle: String = "squircle",
    val uiScale: Float = 1f,
    val motionStyle: String = "fluid",
    val waveIntensity: String = "soft",
    val shineEnabled: Boolean = true)
