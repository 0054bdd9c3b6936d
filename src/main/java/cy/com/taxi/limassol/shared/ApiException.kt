/*
 * An Exception subclass whose only content is its message text.
 */
package cy.com.taxi.limassol.shared

class ApiException(message: String) : Exception(message)
