/*
 * Tests LicenseVerifier.verifyLicense against tokens signed here as an issuer would. A well-formed
 * token yields its claims. Each broken rule yields null: wrong signer, too long a lifetime, wrong
 * version, nonce or device, an extra segment, or a payload that is not JSON.
 */
package crypto

import com.altatix.client.Json
import com.altatix.license.DeviceProof
import com.altatix.license.LicenseClaims
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LicenseVerifierTest {
  private val issuer = DeviceProof.generateKeyPair()
  private val privateKey =
    LicenseVerifier.decodePrivateKey(DeviceProof.encodeBase64(issuer.private.encoded))
  private val publicKey =
    LicenseVerifier.decodePublicKey(DeviceProof.encodeBase64(issuer.public.encoded))
  private val nonce = TokenUtil.newRandomToken()
  private val device = DeviceProof.encodeBase64(DeviceProof.generateKeyPair().public.encoded)
  /**
   * expiresAt minus issuedAt is 4600 - 1000 = 3600, exactly the default maxLifetime, so a limit of
   * 3599 rejects the token.
   */
  private val claims = LicenseClaims(2, "user", 1000, 4600, nonce, device)

  /** Signs a token as an issuer would: the base64url payload, a dot, its base64url signature. */
  private fun token(
    payload: String,
    key: PrivateKey = privateKey
  ): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val encoded = encoder.encodeToString(payload.toByteArray())
    val signature = Signature.getInstance("Ed25519").run {
      initSign(key)
      // The signature covers the base64url text of the payload, not its raw bytes.
      update(encoded.toByteArray())
      sign()
    }
    return encoded + "." + encoder.encodeToString(signature)
  }

  private fun verify(
    token: String,
    maxLifetime: Long = 3600,
    nonce: String = this.nonce,
    device: String = this.device
  ) = LicenseVerifier.verifyLicense(token, publicKey, nonce, device, maxLifetime)

  @Test
  fun `a signed token verifies to its claims`() {
    assertEquals(claims, verify(token(Json.write(claims))))
  }

  @Test
  fun `a token that breaks a rule gives null`() {
    val good = token(Json.write(claims))
    val otherDevice = DeviceProof.encodeBase64(DeviceProof.generateKeyPair().public.encoded)
    // Case 5 keeps a validly signed token but adds a third dot-separated segment, and case 6 is
    // correctly signed but its payload is not JSON.
    listOf(
      verify(token(Json.write(claims), DeviceProof.generateKeyPair().private)),
      verify(good, maxLifetime = 3599),
      verify(token(Json.write(claims.copy(version = 1)))),
      verify(good, nonce = TokenUtil.newRandomToken()),
      verify(good, device = otherDevice),
      verify("$good.x"),
      verify(token("not json"))
    ).forEachIndexed { index, result -> assertNull(result, "case $index") }
  }
}
