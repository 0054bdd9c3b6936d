/*
 * Sends a rating and applies a fresh sync. The pending rating prompt is cleared only when its
 * reference matches this one.
 */
package cy.com.taxi.limassol.client

internal suspend fun ClientViewModel.submitRatingAndSync(
    reference: String,
    stars: Int,
    tripStars: Int,
    comment: String
) {
    api.submitRating(reference, stars, tripStars, comment)
    applySync(api.sync())
    if (completedRatingPrompt?.reference == reference) completedRatingPrompt = null
}
