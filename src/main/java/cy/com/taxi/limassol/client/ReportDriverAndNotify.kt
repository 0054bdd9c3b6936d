/*
 * Sends a driver report with evidence built from the optional attachment, sets a confirmation that
 * depends on whether mode is "callback", then calls onDone.
 */
package cy.com.taxi.limassol.client

import android.net.Uri

suspend fun ClientViewModel.reportDriverAndNotify(attachment: Uri?, reference: String, mode: String, description: String, onDone: () -> Unit) {
    val evidence = evidenceData(attachment)
    api.reportDriver(reference, mode, description, evidence.first, evidence.second)
    message = if (mode == "callback") "Immediate callback request sent to Ridewell.example." else "Driver report sent privately to Customer Support."
    onDone()
}
