/*
 * Invite code with a use count and share fields, all defaulting to empty or zero.
 */
package cy.com.taxi.limassol.shared

data class InviteInfo(
    val code: String = "",
    val uses: Int = 0,
    val shareText: String = "",
    val shareUrl: String = ""
)
