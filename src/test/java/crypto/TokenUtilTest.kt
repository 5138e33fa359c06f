/*
 * Checks TokenUtil's random tokens against its nonce pattern and checks its hashes against a fixed
 * expected value.
 */
package crypto

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class TokenUtilTest {
  @Test
  fun `tokens are fresh nonces and hashes are base64url SHA-256 of ASCII`() {
    val token = TokenUtil.newRandomToken()
    assertTrue(TokenUtil.nonceRegex.matches(token))
    assertNotEquals(token, TokenUtil.newRandomToken())
    assertEquals("ungWv48Bz-pBQUDeXa4iI7ADYaOWF3qctBD_YfIAFa0", TokenUtil.sha256Base64("abc"))
    // é hashes the same as ?, as when unmappable characters become ? on encoding to ASCII.
    assertEquals(TokenUtil.sha256Base64("?"), TokenUtil.sha256Base64("\u00e9"))
  }
}
