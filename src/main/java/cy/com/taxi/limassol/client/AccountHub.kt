package cy.com.taxi.limassol.client

import androidx.compose.runtime.Composable

@Composable internal fun IdentityPart(vm: ClientViewModel) {}
@Composable internal fun AddressesPart(vm: ClientViewModel) {}
@Composable internal fun CardsPart(vm: ClientViewModel) {}
@Composable internal fun WalletPart(vm: ClientViewModel) {}
@Composable internal fun SupportPart(vm: ClientViewModel) {}
