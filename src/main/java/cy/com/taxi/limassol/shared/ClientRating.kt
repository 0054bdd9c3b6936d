/*
 * Holds a rating's stars, comment, timestamp and trip stars, all defaulting to zero or empty.
 */
package cy.com.taxi.limassol.shared

data class ClientRating(
    val stars: Int = 0,
    val comment: String = "",
    val createdAt: String = "",
    val tripStars: Int = 0
)
