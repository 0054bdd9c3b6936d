/*
 * Provides the shared Compose pieces behind the app's layered look: a backdrop with a gradient and
 * blurred shapes, a translucent card, tiles and labels built on it, a loading overlay and two
 * bottom fades. None of these pieces hold state of their own. Each one reads the same top-level
 * theme values (taxiIsDark, the surface, card, shape and wave style keys, taxiCompact,
 * taxiUiScale, and the color and radius values) while composing. TaxiActionTile draws inside
 * TaxiGlassCard, and TaxiMetricTile and StepBackRow take their fill from taxiGlassChipColor, so
 * cards and chips stay consistent. Style keys are plain strings, and any key a when does not list
 * falls to its else branch.
 */
package cy.com.taxi.limassol.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Dark theme uses one three-stop gradient whatever the surface style. Light theme uses a two-stop
 * gradient only for "clean" and a three-stop one otherwise. Content is drawn last in the same Box,
 * so it sits above every decorative shape.
 */
@Composable
fun TaxiAppBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val base = if (taxiIsDark) Brush.linearGradient(listOf(Color(0xFF0F1217), Color(0xFF14171D), Color(0xFF171717)))
    else if (taxiSurfaceStyle == "clean") Brush.linearGradient(listOf(Color(0xFFF5F7FA), Color(0xFFF1F4F8)))
    else Brush.linearGradient(listOf(Color(0xFFF6F8FB), Color(0xFFF0F4F8), Color(0xFFF8F5EF)))
    Box(modifier.background(base)) {
        // Any key other than the three listed, including an unset one, maps to .10f. Only "off"
        // gives 0, which skips all five shapes and leaves the bare gradient.
        val waveAlpha = when (taxiWaveIntensity) { "off" -> 0f; "medium" -> .16f; "bold" -> .24f; else -> .10f }
        if (waveAlpha > 0f) {
            // Order matters here. Offset and graphicsLayer move, rotate and stretch the band
            // first, and blur comes before background so the filled color itself is softened.
            // Offsets are fixed dp, not fractions of the screen size.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .offset(x = (-40).dp, y = 125.dp)
                    .graphicsLayer { rotationZ = -8f; scaleX = 1.25f }
                    .blur(42.dp)
                    .background(taxiOrange.copy(alpha = waveAlpha), RoundedCornerShape(50))
            )
            // This band follows the same intensity at 72% of it. For example, "medium" .16f gives
            // about .115f alpha.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(125.dp)
                    .offset(x = 75.dp, y = 505.dp)
                    .graphicsLayer { rotationZ = 9f; scaleX = 1.22f }
                    .blur(48.dp)
                    .background(taxiYellow.copy(alpha = waveAlpha * .72f), RoundedCornerShape(50))
            )
            // The three circles below keep fixed alphas per theme and do not scale with waveAlpha.
            // waveAlpha only decides whether they appear at all.
            Box(
                Modifier
                    .size(250.dp)
                    .offset(x = (-105).dp, y = (-80).dp)
                    .blur(96.dp)
                    .background(if (taxiIsDark) Color(0xFF2E6EDB).copy(alpha = .20f) else Color(0xFFE7EDF8).copy(alpha = .70f), CircleShape)
            )
            Box(
                Modifier
                    .size(250.dp)
                    .offset(x = 215.dp, y = 110.dp)
                    .blur(105.dp)
                    .background(if (taxiIsDark) taxiOrange.copy(alpha = .18f) else taxiOrange.copy(alpha = .10f), CircleShape)
            )
            Box(
                Modifier
                    .size(310.dp)
                    .offset(x = (-90).dp, y = 610.dp)
                    .blur(110.dp)
                    .background(if (taxiIsDark) Color(0xFF7C5C2B).copy(alpha = .20f) else Color(0xFFFFE3B1).copy(alpha = .34f), CircleShape)
            )
        }
        content()
    }
}

/**
 * A null radius falls back to taxiRadiusLarge. strong raises the fill opacity only for light
 * "frosted" and "glass" surfaces, and raises the shadow for every card style except "outlined".
 */
@Composable
fun TaxiGlassCard(modifier: Modifier = Modifier, radius: Dp? = null, strong: Boolean = false, content: @Composable BoxScope.() -> Unit) {
    val cornerRadius = radius ?: taxiRadiusLarge
    // In dark theme the fill ignores the surface style. In light theme "frosted" and "glass" share
    // the same white translucency, while every other style tints taxiCard.
    val card = if (taxiIsDark) Color(0xDD1A1D22)
        else when (taxiSurfaceStyle) { "frosted" -> Color.White.copy(alpha = if (strong) .90f else .84f); "glass" -> Color.White.copy(alpha = if (strong) .90f else .84f); "gradient" -> taxiCard.copy(alpha = .90f); else -> taxiCard.copy(alpha = .94f) }
    val border = when (taxiCardStyle) {
        "outlined" -> if (taxiIsDark) Color.White.copy(alpha = .20f) else Color(0xFFD5DEE7)
        "glass" -> if (taxiIsDark) Color.White.copy(alpha = .13f) else Color.White.copy(alpha = .92f)
        else -> if (taxiIsDark) Color.White.copy(alpha = .10f) else Color(0xFFDDE4EA)
    }
    // Outlined cards get no shadow, so only the border separates them. "elevated" and "floating"
    // produce identical values.
    val elevation = when (taxiCardStyle) { "elevated" -> if (strong) 20.dp else 14.dp; "floating" -> if (strong) 20.dp else 14.dp; "layered" -> if (strong) 16.dp else 10.dp; "outlined" -> 0.dp; "glass" -> if (strong) 16.dp else 8.dp; else -> if (strong) 10.dp else 5.dp }
    // For "wavy" the corners alternate between larger and smaller, and the two smaller ones are
    // clamped to at least 12dp. With a 16dp radius: topStart 24dp, topEnd 12dp instead of 9dp,
    // bottomEnd 28dp, bottomStart 12dp instead of 11dp. "capsule" ignores the radius entirely.
    val shape = when (taxiShapeStyle) { "capsule" -> RoundedCornerShape(50); "squircle" -> RoundedCornerShape(cornerRadius); "curvy" -> RoundedCornerShape(cornerRadius + 4.dp); "wavy" -> RoundedCornerShape(topStart = cornerRadius + 8.dp, topEnd = (cornerRadius - 7.dp).coerceAtLeast(12.dp), bottomEnd = cornerRadius + 12.dp, bottomStart = (cornerRadius - 5.dp).coerceAtLeast(12.dp)); else -> RoundedCornerShape(cornerRadius) }
    // tonalElevation stays 0 so Material tinting does not shift the chosen fill. Content goes into
    // an inner Box so callers keep BoxScope alignment.
    Surface(modifier = modifier, shape = shape, color = card, tonalElevation = 0.dp, shadowElevation = elevation, border = BorderStroke(1.dp, border)) { Box(content = content) }
}

/**
 * Selected chips use a stronger orange tint in dark theme (.30 against .15). Unselected chips use
 * translucent white at a different strength per theme.
 */
@Composable fun taxiGlassChipColor(selected: Boolean = false): Color {
    return if (selected) taxiOrange.copy(alpha = if (taxiIsDark) .30f else .15f)
    else if (taxiIsDark) Color.White.copy(alpha = .09f) else Color.White.copy(alpha = .68f)
}

@Composable fun taxiGlassLine(): Color = taxiDivider

@Composable
fun TaxiActionTile(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier, emphasis: Boolean = false, trailing: ImageVector? = null) {
    // emphasis is passed through as strong, so an emphasized tile is also more opaque and, for
    // most card styles, more raised.
    TaxiGlassCard(modifier.fillMaxWidth().clickable(onClick = onClick), radius = taxiRadiusMedium, strong = emphasis) {
        // Checks run top to bottom, so compact mode wins over any scale. For example, a scale of
        // 1.15 gives 19dp, 1.05 gives 17dp and 0.90 gives 14dp, while anything from .95 up to 1.02
        // keeps 16dp.
        val horizontalPadding = when {
            taxiCompact -> 12.dp
            taxiUiScale > 1.10f -> 19.dp
            taxiUiScale > 1.02f -> 17.dp
            taxiUiScale < 0.95f -> 14.dp
            else -> 16.dp
        }
        Row(Modifier.fillMaxWidth().padding(horizontalPadding), verticalAlignment = Alignment.CenterVertically) {
            // Emphasis inverts the badge: a solid orange square with a black icon, instead of a
            // soft orange square with an orange icon.
            Box(Modifier.size(if (taxiCompact) 42.dp else 50.dp).background(if (emphasis) taxiOrange else taxiOrangeSoft, RoundedCornerShape(taxiRadiusSmall)), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(24.dp), tint = if (emphasis) Color.Black else taxiOrange)
            }
            Spacer(Modifier.width(13.dp))
            // weight(1f) gives the text the remaining width, so the trailing icon stays at the
            // right edge and long titles ellipsize rather than push it out.
            Column(Modifier.weight(1f)) {
                Text(title, color = taxiBlack, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank subtitle is skipped entirely, so the tile shrinks to the title's height
                // instead of keeping an empty line.
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = taxiMuted,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            if (trailing != null) Icon(trailing, null, tint = taxiMuted)
        }
    }
}

@Composable
fun TaxiMetricTile(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier, valueColor: Color? = null) {
    // A null valueColor falls back to taxiBlack. The unselected chip fill and divider border give
    // this tile the chip look.
    val resolvedValueColor = valueColor ?: taxiBlack
    Surface(modifier = modifier, shape = RoundedCornerShape(taxiRadiusMedium), color = taxiGlassChipColor(false), border = BorderStroke(1.dp, taxiGlassLine())) {
        Row(Modifier.padding(if (taxiCompact) 10.dp else 13.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = taxiOrange)
            Spacer(Modifier.width(8.dp))
            Column {
                // No overflow is set, so a value too long for one line is clipped rather than
                // ellipsized.
                Text(value, color = resolvedValueColor, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
                Text(label, color = taxiMuted, fontSize = 9.sp, maxLines = 1)
            }
        }
    }
}

@Composable
fun TaxiSectionLabel(text: String, modifier: Modifier = Modifier) {
    // Locale.ROOT keeps the uppercase mapping the same whatever the device language.
    Text(text.uppercase(Locale.ROOT), modifier.padding(start = 3.dp, bottom = 7.dp, top = 4.dp), color = taxiMuted, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
}

@Composable
fun StepBackRow(title: String, subtitle: String, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The round back button uses the unselected chip fill, and its icon has no content
        // description.
        Surface(
            onClick = onBack,
            shape = CircleShape,
            color = taxiGlassChipColor(false)
        ) {
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack,
                null,
                Modifier
                    .padding(10.dp)
                    .size(20.dp),
                tint = taxiBlack
            )
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = taxiBlack, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // Unlike in TaxiActionTile, neither text here limits its lines, so long titles or
            // subtitles wrap.
            if (subtitle.isNotBlank()) Text(
                subtitle,
                color = taxiMuted,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Nothing is composed when visible is false. enabled only chooses between a spinning indicator and
 * a static ellipsis, and the scrim and card appear either way.
 */
@Composable fun TaxiLoadingOverlay(visible: Boolean, modifier: Modifier = Modifier, label: String = "Synchronizing rides.example…", enabled: Boolean = true) {
    if (!visible) return
    Box(modifier.fillMaxSize().background(Color.Black.copy(alpha = .16f)), contentAlignment = Alignment.Center) {
        // The scrim and card colors are fixed rather than taken from the theme, so the overlay
        // looks the same in light and dark themes apart from the orange accent.
        Surface(shape = RoundedCornerShape(22.dp), color = Color(0xEE151820), shadowElevation = 18.dp, border = BorderStroke(1.dp, Color.White.copy(alpha = .10f))) {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                if (enabled) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = taxiOrange, strokeWidth = 3.dp, trackColor = Color.White.copy(alpha = .16f))
                else Text("…", color = taxiOrange, fontSize = 21.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(12.dp))
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * The gradient runs from transparent at the top, through half of the fade color, to the full fade
 * color at the bottom. The 18dp top padding keeps content out of the transparent start.
 */
@Composable fun TaxiBottomDockFade(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val fadeColor = taxiSurface.copy(alpha = if (taxiIsDark) .90f else .84f)
    Box(modifier.background(Brush.verticalGradient(listOf(Color.Transparent, fadeColor.copy(alpha = .50f), fadeColor))).padding(top = 18.dp), content = content)
}

@Composable fun Modifier.taxiBottomFade(): Modifier {
    val fadeColor = taxiSurface.copy(alpha = if (taxiIsDark) .91f else .85f)
    return background(Brush.verticalGradient(listOf(Color.Transparent, fadeColor.copy(alpha = .42f), fadeColor)))
}
