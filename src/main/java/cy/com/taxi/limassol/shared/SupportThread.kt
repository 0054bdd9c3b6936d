package cy.com.taxi.limassol.shared

/**
 * Groups support messages into a thread; every field has a default, so SupportThread() works.
 */
data class SupportThread(
    val id: String = "",
    val platform: String = "",
    val platformLabel: String = "",
    val messages: List<SupportMessage> = emptyList(),
    val updatedAt: String = "",
    val unread: Int = 0
)
