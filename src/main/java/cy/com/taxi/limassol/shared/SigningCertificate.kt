package cy.com.taxi.limassol.shared

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/** SHA-1 of the app's signing certificate as colon-separated hex, "" when the platform gives none. */
fun androidSigningCertificateSha1(context: Context): String = signingCertificateDigest(context, "SHA-1")

/** SHA-256 of the app's signing certificate as colon-separated hex, "" when the platform gives none. */
fun androidSigningCertificateSha256(context: Context): String = signingCertificateDigest(context, "SHA-256")

@Suppress("DEPRECATION")
private fun signingCertificateDigest(context: Context, algorithm: String): String = runCatching {
    val pm = context.packageManager
    val cert = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners?.firstOrNull()
    } else {
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
    } ?: return@runCatching ""
    MessageDigest.getInstance(algorithm).digest(cert.toByteArray())
        .joinToString(":") { "%02X".format(it.toInt() and 0xff) }
}.getOrDefault("")
