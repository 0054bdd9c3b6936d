/*
 * Supplies a GoogleMapsInitializer to the composition, creating a DefaultGoogleMapsInitializer
 * when no ancestor provides one.
 */
package com.google.maps.android.compose.internal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

internal val LocalGoogleMapsInitializer: ProvidableCompositionLocal<GoogleMapsInitializer> =
    compositionLocalOf<GoogleMapsInitializer> { DefaultGoogleMapsInitializer() }
