/*
 * Makes 43-character base64url tokens from 32 random bytes, and hashes ASCII text to the same
 * 43-character form that nonceRegex accepts.
 */
package crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object TokenUtil {
  private val urlEncoder = Base64.getUrlEncoder().withoutPadding()
  private val random = SecureRandom()

  val nonceRegex = Regex("[A-Za-z0-9_-]{43}")

  fun newRandomToken(): String {
    val bytes = ByteArray(32)
    random.nextBytes(bytes)
    return urlEncoder.encodeToString(bytes)
  }

  fun sha256Base64(input: String): String {
    // Non-ASCII characters are replaced during encoding, before the text is hashed.
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.US_ASCII))
    return urlEncoder.encodeToString(digest)
  }
}
