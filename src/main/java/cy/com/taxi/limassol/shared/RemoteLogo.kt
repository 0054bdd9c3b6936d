/*
 * Two composables fetch an image over HTTP, decode it off the main thread and draw it filling
 * their box. While the image loads, or if loading fails, they show the caller's fallback content
 * instead. Both build the URL the same way: a path starting with "http" is used as is, otherwise
 * exactly one slash joins base and path. The logo scales the image to fit whole, while the avatar
 * crops it to fill and skips the request for a blank path.
 */
package cy.com.taxi.limassol.shared

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

@Composable
fun RemoteLogo(
    baseUrl: String,
    path: String,
    modifier: Modifier = Modifier,
    fallback: @Composable (BoxScope.() -> Unit)
) {
    val url = remember(baseUrl, path) {
        if (path.startsWith("http")) path else "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"
    }
    // Keyed on url, so a new base or path starts a new fetch.
    val image = produceState<ImageBitmap?>(initialValue = null, url) {
        value = withContext(Dispatchers.IO) {
            // Any exception, such as a timeout, becomes null, as does data BitmapFactory cannot
            // decode, so the fallback is shown.
            runCatching {
                (URL(url).openConnection() as HttpURLConnection).run {
                    // Timeouts are in milliseconds: 6 s to connect and 9 s for each read.
                    connectTimeout = 6000
                    readTimeout = 9000
                    inputStream.use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
                }
            }.getOrNull()
        }
    }.value

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = "",
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            // Runs whenever no bitmap is available, including during the load.
            fallback()
        }
    }
}

@Composable
fun RemoteAvatar(
    baseUrl: String,
    path: String,
    modifier: Modifier = Modifier,
    fallback: @Composable (BoxScope.() -> Unit)
) {
    val url = remember(baseUrl, path) {
        if (path.startsWith("http")) path else "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"
    }
    val image = produceState<ImageBitmap?>(initialValue = null, url) {
        // A blank path means there is no avatar to load
        value = if (path.isBlank()) null else withContext(Dispatchers.IO) {
            runCatching {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 6000
                    readTimeout = 9000
                    inputStream.use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
                }
            }.getOrNull()
        }
    }.value

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = "Profile photo",
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Also reached at once for a blank path, since no request is made.
            fallback()
        }
    }
}
