/*
 * One review's stars, comment, timestamp text, reviewer and reference, as values.
 */
package cy.com.taxi.limassol.shared

data class RatingReview(
    val stars: Int,
    val comment: String,
    val createdAt: String,
    val reviewerName: String,
    val reference: String
)
