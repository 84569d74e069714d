// Stand-in for the captcha provider's service: it issues the check control's one-time tokens and
// verifies them for the auth server (AuthStub), as the provider's verify call would.
package ch.mibefen.stubs

import java.security.SecureRandom
import java.util.Collections

/**
 * Tokens here never expire; a captcha provider's tokens do.
 */
object CaptchaTokens {
    private val random = SecureRandom()
    private val live: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** A fresh random token, valid for one [redeem]. */
    fun issue(): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        val token = "captcha-" + bytes.joinToString("") { "%02x".format(it) }
        live += token
        return token
    }

    /** Withdraws a token that was issued but not used (the check was cleared). */
    fun revoke(token: String) {
        live -= token
    }

    /** True for a token issued here and not yet redeemed or revoked; the token is used up. */
    fun redeem(token: String): Boolean = live.remove(token)
}
