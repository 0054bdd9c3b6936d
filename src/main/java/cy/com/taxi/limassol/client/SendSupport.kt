package cy.com.taxi.limassol.client

import android.net.Uri

suspend fun ClientViewModel.sendSupport(attachment: Uri?, messageText: String) {
    // The attachment may be null; evidenceData is called either way.
    val (name, dataUrl) = evidenceData(attachment)
    support = api.supportSend(messageText, name, dataUrl)
}
