/*
 * Stand-in for the unavailable taxi backend (see StubBackend.kt): the actions that app-api.php
 * and driver/app-api.php share (config, logout, passwords, passkeys, profile, photos, support,
 * notification preference, device tokens), and the JSON of what both apps read back.
 */
package cy.com.taxi.limassol.stubs

import java.util.Base64
import org.json.JSONObject

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val IMAGE = Regex("^data:(image/(png|jpeg|jpg|webp|gif));base64,(.+)$", RegexOption.DOT_MATCHES_ALL)

internal fun validEmail(r: Req): String = r.str("email").also {
    if (!EMAIL.matches(it)) fail(422, "Enter a valid email address.")
}

internal fun newPassword(r: Req, key: String): String = r.body.optString(key).also {
    if (it.length < 8) fail(422, "The password must have at least 8 characters.")
}

/** Answers an action both realms share, or null when [action] is not one of them. */
internal fun <A : Account> StubBackend.accountAction(realm: Realm<A>, action: String, r: Req, key: String, view: (A) -> JSONObject): JSONObject? =
    when (action) {
        "config" -> obj("settings" to settingsJson())
        "logout" -> {
            r.cookies[realm.cookie]?.let { realm.sessions.remove(it) }
            obj("message" to "Signed out.")
        }
        "forgot-password-start" -> {
            val a = realm.find(r.need("identifier", "Email or phone")) ?: fail(404, "No account matches that email or phone.")
            val reset = Reset(realm.kind, a.id, code6())
            val id = token()
            resets[id] = reset
            mail(a.email, "Your password reset code", "Hello ${a.name}, your password reset code is ${reset.code}. It expires in 15 minutes.")
            obj("request_id" to id, "message" to "We sent a 6-digit code to ${a.email}.")
        }
        "forgot-password-finish" -> {
            val id = r.str("request_id")
            val reset = resets[id]?.takeIf { it.realm == realm.kind && nowMs() - it.createdAt < 15 * 60_000 && it.attempts < 5 }
                ?: fail(422, "This reset request has expired. Request a new code.")
            if (r.str("code") != reset.code) {
                reset.attempts++
                fail(422, "The code is incorrect. Check the 6-digit code we emailed you.")
            }
            realm.accounts.first { it.id == reset.accountId }.password = newPassword(r, "new_password")
            resets.remove(id)
            obj("message" to "Password updated. You can sign in with the new password.")
        }
        "password-change" -> {
            val a = realm.require(r)
            if (r.body.optString("current_password") != a.password) fail(422, "The current password is incorrect.")
            val password = newPassword(r, "new_password")
            if (password != r.body.optString("confirm_password")) fail(422, "The new passwords do not match.")
            if (password == a.password) fail(422, "The new password must differ from the current one.")
            a.password = password
            obj("message" to "Password changed.")
        }
        "passkey-register-options" -> {
            val a = realm.require(r)
            val challenge = challenge(realm, a.id)
            val request = obj(
                "challenge" to challenge.second,
                "rp" to obj("id" to settings["passkey_rp_id"], "name" to settings["client_app_name"]),
                "user" to obj("id" to b64url("${realm.kind}:${a.id}".toByteArray()), "name" to a.email, "displayName" to a.name),
                "pubKeyCredParams" to listOf(obj("type" to "public-key", "alg" to -7), obj("type" to "public-key", "alg" to -257)),
                "timeout" to 60000, "attestation" to "none",
                "excludeCredentials" to a.passkeys.map { obj("type" to "public-key", "id" to it.id) },
                "authenticatorSelection" to obj("authenticatorAttachment" to "platform", "residentKey" to "required",
                    "requireResidentKey" to true, "userVerification" to "preferred"),
            )
            obj("request_id" to challenge.first, "request_json" to request.toString())
        }
        "passkey-register-finish" -> {
            val a = realm.require(r)
            val credential = credentialId(realm, r, a.id)
            if (realm.accounts.any { acc -> acc.passkeys.any { it.id == credential } }) fail(409, "This passkey is already registered.")
            a.passkeys += Passkey(credential, r.str("label").ifBlank { "Passkey" })
            obj("message" to "Passkey saved.")
        }
        "passkey-login-options" -> {
            val challenge = challenge(realm, "")
            val request = obj("challenge" to challenge.second, "rpId" to settings["passkey_rp_id"], "timeout" to 60000,
                "userVerification" to "preferred", "allowCredentials" to emptyList<Any>())
            obj("request_id" to challenge.first, "request_json" to request.toString())
        }
        "passkey-login-finish" -> {
            val credential = credentialId(realm, r, "")
            val a = realm.accounts.firstOrNull { acc -> acc.passkeys.any { it.id == credential } }
                ?: fail(401, "This passkey is not registered. Sign in with your password and create a passkey first.")
            a.passkeys.first { it.id == credential }.lastUsedAt = nowMs()
            signIn(r, realm, a)
            obj(key to view(a), "message" to "Signed in with your passkey.")
        }
        "passkeys" -> obj("passkeys" to realm.require(r).passkeys.map {
            obj("id" to it.id, "label" to it.label, "created_at" to stamp(it.createdAt), "last_used_at" to stamp(it.lastUsedAt))
        })
        "passkey-remove" -> {
            if (!realm.require(r).passkeys.removeIf { it.id == r.str("id") }) fail(404, "Passkey not found.")
            obj("message" to "Passkey removed.")
        }
        "notification-preference" -> {
            realm.require(r).notificationsEnabled = r.bool("enabled")
            obj("message" to if (r.bool("enabled")) "Notifications on." else "Notifications off.")
        }
        "profile-update" -> {
            val a = realm.require(r)
            val name = r.need("name", "Your name")
            val email = validEmail(r)
            if (realm.accounts.any { it !== a && it.email.equals(email, true) }) fail(409, "Another account already uses this email.")
            a.name = name
            a.email = email
            a.phone = r.str("phone")
            obj("message" to "Profile updated.", key to view(a))
        }
        "profile-image-save" -> {
            val a = realm.require(r)
            val m = IMAGE.find(r.str("data_url")) ?: fail(422, "Choose a PNG, JPEG or WebP image.")
            val bytes = try { Base64.getMimeDecoder().decode(m.groupValues[3]) } catch (e: IllegalArgumentException) { fail(422, "The image could not be read.") }
            if (bytes.size > 5_000_000) fail(422, "The image must be smaller than 5 MB.")
            uploads.remove(a.profileImage)
            a.profileImage = "uploads/profile/${realm.kind}-${a.id}-${nextId("")}.${m.groupValues[2].replace("jpeg", "jpg")}"
            uploads[a.profileImage] = m.groupValues[1] to bytes
            obj("profile_image" to a.profileImage, "message" to "Profile photo saved.")
        }
        "profile-image-delete" -> {
            val a = realm.require(r)
            uploads.remove(a.profileImage)
            a.profileImage = ""
            obj("message" to "Profile photo removed.")
        }
        "support-sync" -> obj("support" to supportJson(realm, realm.require(r)))
        "support-send" -> {
            val a = realm.require(r)
            val text = r.str("message")
            val attachment = r.str("attachment_data")
            if (text.isBlank() && attachment.isBlank()) fail(422, "Write a message or attach a file.")
            if (attachment.isNotBlank() && !attachment.startsWith("data:")) fail(422, "The attachment could not be read.")
            a.support += Msg(nextId("s"), realm.kind, a.name, text, if (attachment.isBlank()) "" else r.str("attachment_name").ifBlank { "attachment" })
            obj("support" to supportJson(realm, a), "message" to "Message sent to support.")
        }
        "device-token" -> {
            realm.require(r).deviceTokens += r.need("token", "The device token")
            obj("message" to "Device registered.")
        }
        else -> null
    }

private fun b64url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** A new WebAuthn challenge kept under a request id: (request id, challenge). */
private fun StubBackend.challenge(realm: Realm<*>, accountId: String): Pair<String, String> {
    val challenge = b64url(token().toByteArray())
    val id = token()
    passkeyRequests[id] = PasskeyRequest(realm.kind, accountId, challenge)
    return id to challenge
}

/** The credential id that a passkey response names, after checking it answers the request's challenge. */
private fun StubBackend.credentialId(realm: Realm<*>, r: Req, accountId: String): String {
    val request = passkeyRequests.remove(r.str("request_id"))?.takeIf { it.realm == realm.kind && it.accountId == accountId }
        ?: fail(422, "This passkey request has expired. Try again.")
    val response = try { JSONObject(r.str("response_json")) } catch (e: Exception) { fail(422, "The passkey response could not be read.") }
    val clientData = response.optJSONObject("response")?.optString("clientDataJSON").orEmpty()
    val challenge = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(clientData.trimEnd('=')))).optString("challenge") }.getOrNull()
    if (challenge != null && challenge.trimEnd('=') != request.challenge) fail(422, "The passkey response does not answer this request.")
    return response.optString("id").ifBlank { response.optString("rawId") }.ifBlank { fail(422, "The passkey response names no credential.") }
}

internal fun supportJson(realm: Realm<*>, a: Account): JSONObject {
    val json = obj(
        "id" to "support-${realm.kind}-${a.id}", "platform" to "${realm.kind}_app",
        "platform_label" to if (realm.kind == "client") "Client app" else "Driver app",
        "updated_at" to stamp(a.support.lastOrNull()?.createdAt ?: a.createdAt),
        "unread" to a.support.count { it.sender == "support" && !it.seen },
        "messages" to a.support.map {
            obj("id" to it.id, "sender" to it.sender, "name" to it.name, "message" to it.text, "created_at" to stamp(it.createdAt),
                "seen" to (it.seen || it.sender == realm.kind), "attachment_name" to it.attachment)
        },
    )
    a.support.forEach { it.seen = true }
    return json
}

internal fun noticesJson(a: Account) = a.notices.reversed().map {
    obj("id" to it.id, "title" to it.title, "body" to it.body, "created_at" to stamp(it.createdAt), "read" to it.read,
        "meta" to obj("reference" to it.reference, "source" to it.source))
}

internal fun chatJson(b: Booking) = b.chat.map {
    obj("id" to it.id, "sender_type" to it.sender, "sender_name" to it.name, "message" to it.text, "created_at" to stamp(it.createdAt))
}

internal fun ratingJson(r: Rating?) = r?.let {
    obj("stars" to it.stars, "trip_stars" to it.tripStars, "comment" to it.comment, "created_at" to stamp(it.createdAt))
}
