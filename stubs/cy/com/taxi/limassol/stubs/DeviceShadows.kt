/*
 * Stand-ins for device and Google services that can't run under Robolectric, installed with
 * @Config(shadows = [...], instrumentedPackages = [...]):
 * - ShadowLocationServices: the device's fused location provider; it reports `DeviceLocation.fix`
 *   (null = no fix), as a phone without GPS signal would.
 * - ShadowBitmapDescriptorFactory: the Maps SDK's descriptor factory, which needs the Maps renderer;
 *   it wraps the bitmap that the app drew.
 * - ShadowFirebaseMessaging: Firebase's token service, which needs Google's servers; it hands out
 *   `PushToken.token`.
 */
package cy.com.taxi.limassol.stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object DeviceLocation {
    var fix: Location? = null
    val client: FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "getCurrentLocation", "getLastLocation" -> Tasks.forResult(fix)
            "hashCode" -> 0
            "equals" -> proxy === args?.get(0)
            "toString" -> "DeviceLocation"
            else -> throw UnsupportedOperationException(method.name)
        }
    } as FusedLocationProviderClient
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = DeviceLocation.client
        @JvmStatic @Implementation fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = DeviceLocation.client
    }
}

@Implements(BitmapDescriptorFactory::class)
class ShadowBitmapDescriptorFactory {
    companion object {
        @JvmStatic @Implementation fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(ObjectWrapper.wrap(image))
    }
}

object PushToken {
    var token = "stand-in-" + java.util.UUID.randomUUID()
}

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation fun getToken(): Task<String> = Tasks.forResult(PushToken.token)
}
