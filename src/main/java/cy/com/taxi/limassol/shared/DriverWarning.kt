/*
 * Warning record that needs an id, title and message, and defaults to active.
 */
package cy.com.taxi.limassol.shared

data class DriverWarning(
    val id: String,
    val title: String,
    val message: String,
    val createdAt: String = "",
    val active: Boolean = true,
)
