/*
 * Describes one registered passkey; both timestamps default to empty strings.
 */
package cy.com.taxi.limassol.shared

data class PasskeyInfo(
    val id: String,
    val label: String,
    val createdAt: String = "",
    val lastUsedAt: String = ""
)
