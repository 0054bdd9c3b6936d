/*
 * Packs the optional attachment with evidenceData, sends the message, and stores the reply.
 */
package cy.com.taxi.limassol.client

import android.net.Uri

suspend fun ClientViewModel.sendSupport(attachment: Uri?, messageText: String) {
    val (dataUrl, name) = evidenceData(attachment)
    support = api.supportSend(messageText, dataUrl, name)
}
