package cy.com.taxi.limassol.shared

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.util.Locale

/**
 * Draws a small flat taxi icon for a map marker: yellow body, ink cabin and
 * wheels, no shading.
 */
fun taxiMarkerIcon(): BitmapDescriptor {
    val width = 84
    val height = 52
    // ARGB_8888 starts fully transparent, so only the drawn shapes cover the map.
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF5C84C.toInt() }
    val pInk = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF071019.toInt() }
    canvas.drawRoundRect(13f, 21f, 71f, 43f, 10f, 10f, pFill)
    canvas.drawPath(
        Path().apply { moveTo(26f, 21f); lineTo(34f, 11f); lineTo(55f, 11f); lineTo(63f, 21f); close() },
        pInk
    )
    // Drawn after the cabin so the sign overlaps its top edge from y 11 to 12.
    canvas.drawRect(38f, 4f, 51f, 12f, pFill)
    // Wheels come last so they cover the body's lower edge; radius 7 at y 43 reaches y 50, inside
    // the 52-pixel height.
    canvas.drawCircle(26f, 43f, 7f, pInk)
    canvas.drawCircle(60f, 43f, 7f, pInk)
    return BitmapDescriptorFactory.fromBitmap(bmp)
}

/**
 * Draws a small circular pin showing the first character of [letter], upper-cased.
 *
 * @param dark When true the pin is drawn in ink with white lettering;
 *             otherwise it's a yellow pin with ink lettering.
 */
fun letterMarkerIcon(letter: String, dark: Boolean): BitmapDescriptor {
    val size = 76
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val pCircle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) 0xFF071019.toInt() else 0xFFF5C84C.toInt()
    }
    val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) 0xFFFFFFFF.toInt() else 0xFF071019.toInt()
        textSize = 34f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    canvas.drawCircle(38f, 38f, 30f, pCircle)
    val fm = pText.fontMetrics
    // Vertically centre the glyph on the circle.
    val baseline = 38f - (fm.ascent + fm.descent) / 2f
    // Locale.ROOT keeps upper-casing the same whatever the device locale; an empty letter draws a
    // blank pin.
    canvas.drawText(letter.take(1).uppercase(Locale.ROOT), 38f, baseline, pText)
    return BitmapDescriptorFactory.fromBitmap(bmp)
}
