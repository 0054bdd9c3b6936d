package cy.com.taxi.limassol.shared

/**
 * Results of mapsCredentialStatus, listed in the order its checks are made.
 */
enum class MapsCredentialStatus {
    MISSING_BUILD_KEY,
    SERVER_NOT_SYNCED,
    MISSING_SERVER_KEY,
    MATCHED,
    REBUILD_REQUIRED
}
