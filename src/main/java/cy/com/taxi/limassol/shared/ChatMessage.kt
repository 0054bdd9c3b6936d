/*
 * Holds one chat message: sender type and name, text, and creation time as strings.
 */
package cy.com.taxi.limassol.shared

data class ChatMessage(
    val id: String,
    val senderType: String,
    val senderName: String,
    val message: String,
    val createdAt: String
)
