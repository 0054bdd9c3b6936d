/*
 * Holds one notice; read, reference and source have defaults for new system notices.
 */
package cy.com.taxi.limassol.shared

data class Notice(
    val id: String, val title: String, val body: String, val createdAt: String,
    val read: Boolean = false, val reference: String = "", val source: String = "system"
)
