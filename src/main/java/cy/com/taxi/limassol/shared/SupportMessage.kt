package cy.com.taxi.limassol.shared

/**
 * Holds one support message; seen and attachmentName default to false and empty.
 */
data class SupportMessage(
    val id: String,
    val sender: String,
    val name: String,
    val message: String,
    val createdAt: String,
    val seen: Boolean = false,
    val attachmentName: String = ""
)
