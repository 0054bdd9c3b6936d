/*
 * Decides whether the Google Maps SDK map can be shown and wraps it with setup and recovery
 * screens. The build's manifest key and a fingerprint chosen by package-name suffix from the
 * shared settings go, with a provider flag, to mapsCredentialStatus. NativeGoogleMap remembers
 * that status and checks Play services, then draws either the map or a setup panel. A 15-second
 * timer marks a map that has not loaded as slow, which shows a banner leading to a help dialog.
 * Retry there bumps reloadKey, which resets the load state, re-checks Play services and rebuilds
 * the map.
 */
package cy.com.taxi.limassol.shared

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

// Optional platform-provided settings.
val LocalTaxiMapSettings = staticCompositionLocalOf<AppSettings?> { null }

/**
 * Reads the maps key from the application's manifest meta-data and trims surrounding whitespace.
 * Any exception from the package manager lookup is caught, and the function returns "" instead of
 * throwing.
 */
fun androidManifestMapsKey(context: Context): String =
    runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
            ?.getString("com.google.android.geo.API_KEY")
            .orEmpty()
            .trim()
    }.getOrDefault("")

/**
 * The package suffix selects the settings field, so a package ending in ".driver" reads
 * driverAndroidMapsKeySha256. A package matching no suffix yields "", and so do null settings or a
 * null field, through the trailing orEmpty().
 */
fun expectedAndroidMapsFingerprint(context: Context, settings: AppSettings?): String =
    when {
        context.packageName.endsWith(".client") -> settings?.clientAndroidMapsKeySha256
        context.packageName.endsWith(".driver") -> settings?.driverAndroidMapsKeySha256
        context.packageName.endsWith(".dispatcher") -> settings?.dispatcherAndroidMapsKeySha256
        else -> ""
    }.orEmpty()

/**
 * The third argument is true only when androidMapsProvider is exactly "google_maps_sdk". Null
 * settings make it false.
 */
fun nativeMapsCredentialStatus(context: Context, settings: AppSettings?): MapsCredentialStatus =
    mapsCredentialStatus(
        androidManifestMapsKey(context),
        expectedAndroidMapsFingerprint(context, settings),
        settings?.androidMapsProvider == "google_maps_sdk",
    )

/**
 * This when has no else branch, so every status value needs its own message here.
 */
fun nativeMapsStatusText(context: Context, settings: AppSettings?): String = when (nativeMapsCredentialStatus(context, settings)) {
    MapsCredentialStatus.MISSING_BUILD_KEY -> "Android key missing from this build"
    MapsCredentialStatus.SERVER_NOT_SYNCED -> "Build key present; awaiting server configuration"
    MapsCredentialStatus.MISSING_SERVER_KEY -> "No Android key saved in System Manager"
    MapsCredentialStatus.MATCHED -> "Build key matches System Manager"
    MapsCredentialStatus.REBUILD_REQUIRED -> "Key changed in System Manager; rebuild required"
}

/**
 * Most parameters pass straight through to GoogleMap. The exceptions are onMapLoaded, which is
 * wrapped so local load state updates first, and a null content, which becomes an empty lambda.
 */
@Composable
fun NativeGoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    onMapClick: ((LatLng) -> Unit)? = null,
    onMapLoaded: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: (@Composable () -> Unit)? = {},
) {
    val context = LocalContext.current
    val appSettings = LocalTaxiMapSettings.current
    // The status is recomputed only when the package name or one of these four settings fields
    // changes. The manifest lookup inside it is not repeated on every recomposition.
    val status = remember(
        context.packageName,
        appSettings?.androidMapsProvider,
        appSettings?.clientAndroidMapsKeySha256,
        appSettings?.driverAndroidMapsKeySha256,
        appSettings?.dispatcherAndroidMapsKeySha256,
    ) { nativeMapsCredentialStatus(context, appSettings) }
    // reloadKey is the retry counter, and mapLoaded, mapSlow and the Play services check below are
    // remembered against it. Incrementing it therefore resets mapLoaded and mapSlow to false and
    // queries Play services again.
    var reloadKey by remember { mutableIntStateOf(0) }
    var mapLoaded by remember(reloadKey) { mutableStateOf(false) }
    var mapSlow by remember(reloadKey) { mutableStateOf(false) }
    var showMapHelp by remember { mutableStateOf(false) }
    // This returns a ConnectionResult code, and any value other than SUCCESS hides the map in
    // favour of the setup panel.
    val playServicesStatus = remember(context, reloadKey) {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    }
    val mapsSdkAvailable = status != MapsCredentialStatus.MISSING_BUILD_KEY && playServicesStatus == ConnectionResult.SUCCESS
    // The map's load handler reads this so it always invokes the caller's latest callback, even if
    // a recomposition passed a new lambda.
    val currentOnMapLoaded by rememberUpdatedState(onMapLoaded)

    // Flags the map as slow if it has not loaded within 15 seconds.
    LaunchedEffect(reloadKey, mapLoaded, mapsSdkAvailable) {
        // The effect restarts whenever mapLoaded flips. On load, the pending delay is cancelled
        // and the else branch clears mapSlow. After a retry the new reloadKey restarts the full 15
        // seconds.
        if (mapsSdkAvailable && !mapLoaded) {
            delay(15.seconds)
            mapSlow = true
        } else {
            mapSlow = false
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        if (mapsSdkAvailable) {
            // Recreates the map whenever a retry bumps the reload key.
            key(reloadKey) {
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    properties = properties,
                    uiSettings = uiSettings,
                    onMapClick = onMapClick,
                    onMapLoaded = {
                        mapLoaded = true
                        mapSlow = false
                        currentOnMapLoaded?.invoke()
                    },
                    contentPadding = contentPadding,
                    content = content ?: {},
                )
            }
        } else {
            // This panel appears when the build key is missing or Play services is not ready. The
            // message below names the build key only for MISSING_BUILD_KEY and points to Play
            // services for every other case.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Google Maps needs setup", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(
                        if (status == MapsCredentialStatus.MISSING_BUILD_KEY) {
                            "This app needs the Android key saved in System Manager."
                        } else {
                            "Google Play services must be installed and up to date."
                        },
                        fontSize = 11.sp,
                    )
                    TextButton(onClick = { showMapHelp = true }) { Text("Show fix") }
                }
            }
        }
        // The banner appears only over a live map, centred by the Box alignment. When mapSlow is
        // set, the loading text wins over the configuration text, even if the status is also
        // REBUILD_REQUIRED.
        if (mapsSdkAvailable && (mapSlow || status == MapsCredentialStatus.REBUILD_REQUIRED || status == MapsCredentialStatus.MISSING_SERVER_KEY)) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
            ) {
                TextButton(onClick = { showMapHelp = true }) {
                    Text(
                        if (mapSlow) "Map still loading - help / retry" else "Maps configuration changed",
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }

    if (showMapHelp) {
        // Retry both closes the dialog and increments reloadKey, so it recreates the map through
        // key(). Close and an outside dismissal only hide the dialog.
        AlertDialog(
            onDismissRequest = { showMapHelp = false },
            confirmButton = {
                TextButton(onClick = {
                    showMapHelp = false
                    reloadKey++
                }) {
                    Text("Retry")
                }
            },
            dismissButton = {
                TextButton(onClick = { showMapHelp = false }) {
                    Text("Close")
                }
            },
            title = { Text("Google Maps help") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The status text is computed afresh each time the dialog recomposes, not
                    // taken from the remembered status.
                    Text(nativeMapsStatusText(context, appSettings), fontWeight = FontWeight.Bold)
                    // A blank value from this call is displayed as "Unavailable".
                    val sha1 = androidSigningCertificateSha1(context)
                    Text(
                        "Package: ${context.packageName}\nSigning SHA-1: ${sha1.ifBlank { "Unavailable" }}",
                        fontSize = 11.sp,
                    )
                    Text(
                        "Enable Maps SDK for Android and billing in Google Cloud. Restrict the Android key to this package and SHA-1. In System Manager, save the key, download secrets.properties, then rebuild and reinstall the app.",
                        fontSize = 12.sp,
                    )
                    if (mapSlow) {
                        Text(
                            "A slow map is not proof of an invalid key. Also check the internet connection, Google Play services, Cloud API restrictions and quotas.",
                            fontSize = 12.sp,
                        )
                    }
                    // The Help button appears only when Play services reported a problem, and it
                    // passes that same stored code to the resolution lookup.
                    if (playServicesStatus != ConnectionResult.SUCCESS) {
                        TextButton(onClick = {
                            runCatching {
                                // If no resolution intent exists, nothing happens. runCatching
                                // also swallows any failure from starting the activity.
                                // FLAG_ACTIVITY_NEW_TASK is added because the Compose context may
                                // not be an Activity.
                                GoogleApiAvailability.getInstance()
                                    .getErrorResolutionIntent(context, playServicesStatus, "taxi-maps")
                                    ?.let {
                                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(it)
                                    }
                            }
                        }) { Text("Help") }
                    }
                }
            },
        )
    }
}
