/*
 * Classifies the Maps key compiled into the app against a SHA-256 fingerprint held on the server.
 * The checks run in order: key shape, then whether the server config arrived, then whether a
 * fingerprint is present, then a case-insensitive hex comparison.
 */
package cy.com.taxi.limassol.shared

import java.security.MessageDigest

enum class MapsCredentialStatus {
    MISSING_BUILD_KEY,
    SERVER_NOT_SYNCED,
    MISSING_SERVER_KEY,
    MATCHED,
    REBUILD_REQUIRED
}

/**
 * Hashes the trimmed key's UTF-8 bytes and returns 64 lowercase hex characters; a blank key gives
 * an empty string instead of a hash.
 */
fun mapsKeyFingerprint(key: String): String {
    if (key.isBlank()) return ""
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(key.trim().toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * Compares the Maps key actually compiled into this APK with server configuration.
 * The server configuration is stored as a one-way fingerprint.
 */
fun mapsCredentialStatus(
    buildKey: String,
    expectedFingerprint: String,
    serverConfigReceived: Boolean
): MapsCredentialStatus {
    val trimmed = buildKey.trim()
    // A key passes only if it has 20 to 200 letters, digits, underscores or hyphens and does not
    // start with the YOUR_ placeholder prefix.
    val validShape = Regex("[A-Za-z0-9_-]{20,200}").matches(trimmed) && !trimmed.startsWith("YOUR_")
    if (!validShape) return MapsCredentialStatus.MISSING_BUILD_KEY
    if (!serverConfigReceived) return MapsCredentialStatus.SERVER_NOT_SYNCED
    if (expectedFingerprint.isBlank()) return MapsCredentialStatus.MISSING_SERVER_KEY
    return if (mapsKeyFingerprint(trimmed).equals(expectedFingerprint.trim(), ignoreCase = true)) {
        MapsCredentialStatus.MATCHED
    } else {
        MapsCredentialStatus.REBUILD_REQUIRED
    }
}
