package cy.com.taxi.limassol

import cy.com.taxi.limassol.client.BuildConfig
import cy.com.taxi.limassol.stubs.StubBackend
import java.net.URI

/** A fresh backend stand-in on the port of the build's API_URL, as the app reaches it. */
fun startBackend(): StubBackend = StubBackend.restart(URI(BuildConfig.API_URL).port)
