/*
 * Defaults are zero and empty, so RatingSummary() stands for no ratings.
 */
package cy.com.taxi.limassol.shared

data class RatingSummary(
    val average: Double = 0.0,
    val count: Int = 0,
    val reviews: List<RatingReview> = emptyList()
)
