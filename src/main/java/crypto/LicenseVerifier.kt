/*
 * Decodes Ed25519 keys from standard Base64 and checks signed license tokens. verifyLicense
 * verifies the signature before it parses the JSON claims. It returns the claims only if they echo
 * the expected nonce and device key and stay within the allowed lifetime, and otherwise returns
 * null.
 */
package crypto

import com.altatix.client.Json
import com.altatix.license.DeviceProof
import com.altatix.license.LicenseClaims
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object LicenseVerifier {
  fun decodePrivateKey(encoded: String): PrivateKey =
    KeyFactory.getInstance("Ed25519")
      .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded)))

  fun decodePublicKey(encoded: String): PublicKey =
    KeyFactory.getInstance("Ed25519")
      .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))

  // The token is "<payload>.<signature>", both base64url; the signature covers the encoded payload.
  fun verifyLicense(
    token: String,
    publicKey: PublicKey,
    nonce: String,
    device: String,
    maxLifetime: Long
  ): LicenseClaims? = runCatching {
    val parts = token.split('.')
    // A token with more or fewer than one dot, or with an empty half, is rejected. Malformed
    // base64 or JSON later in the method also becomes null through getOrNull.
    if (parts.size != 2 || parts.any { it.isBlank() }) return null
    val verified = Signature.getInstance("Ed25519").run {
      initVerify(publicKey)
      update(parts[0].toByteArray(Charsets.US_ASCII))
      verify(urlDecoder.decode(parts[1]))
    }
    if (!verified) return null
    val claims = Json.mapper.readValue(
      String(urlDecoder.decode(parts[0]), Charsets.UTF_8),
      LicenseClaims::class.java
    )
    // For example, issuedAt 1000 and expiresAt 4600 give a lifetime of 3600, which passes only if
    // maxLifetime is at least 3600.
    val lifetime = claims.expiresAt - claims.issuedAt
    claims.takeIf {
      it.version == 2 &&
        it.userId.isNotBlank() &&
        it.issuedAt > 0 &&
        it.expiresAt > it.issuedAt &&
        lifetime <= maxLifetime &&
        TokenUtil.nonceRegex.matches(nonce) &&
        it.requestNonce == nonce &&
        DeviceProof.isValidPublicKey(device) &&
        it.device == device
    }
  }.getOrNull()

  private val urlEncoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
  private val urlDecoder: Base64.Decoder = Base64.getUrlDecoder()
}
