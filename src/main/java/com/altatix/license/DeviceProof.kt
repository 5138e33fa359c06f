/*
 * Builds and checks Ed25519 proofs that a device holds a key pair. sign creates a fresh request
 * token and signs a payload of the action, renewal, caller-supplied nonce and request. valid
 * rebuilds that same payload and verifies it against the embedded public key. Public keys travel
 * as standard Base64 of their X.509 encoding, and signatures as unpadded base64url. pagePath
 * hashes a body into a path segment, so the path names exact content.
 */
package com.altatix.license

import crypto.LicenseVerifier
import crypto.TokenUtil
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

data class DeviceProof(
  val publicKey: String,
  val nonce: String,
  val request: String,
  val signature: String
) {
  fun valid(
    renewal: String,
    action: String
  ): Boolean = runCatching {
    // The cheap format checks run first and short-circuit. 86 is the unpadded base64url length of
    // a 64-byte Ed25519 signature, and any decode or key error ends as false.
    isValidPublicKey(publicKey) &&
      TokenUtil.nonceRegex.matches(nonce) &&
      TokenUtil.nonceRegex.matches(request) &&
      signature.length == 86 &&
      Signature.getInstance("Ed25519").apply {
        initVerify(LicenseVerifier.decodePublicKey(publicKey))
        update(signingPayload(renewal, action, nonce, request))
      }.verify(Base64.getUrlDecoder().decode(signature))
  }.getOrDefault(false)

  companion object {
    const val RENEW = "renew"

    fun generateKeyPair(): KeyPair =
      KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    fun sign(
      keyPair: KeyPair,
      renewal: String,
      action: String,
      nonce: String
    ): DeviceProof {
      val request = TokenUtil.newRandomToken()
      val signature = Signature.getInstance("Ed25519").run {
        initSign(keyPair.private)
        update(signingPayload(renewal, action, nonce, request))
        sign()
      }
      return DeviceProof(
        publicKey = encodeBase64(keyPair.public.encoded),
        nonce = nonce,
        request = request,
        signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
      )
    }

    fun pagePath(
      page: String,
      body: String
    ): String {
      val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
      val encodedBinding = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
      return "pages/$page/$encodedBinding"
    }

    // A key is valid only if it decodes and re-encodes to exactly the same string.
    fun isValidPublicKey(publicKey: String): Boolean = runCatching {
      // 60 characters is the padded Base64 length of a 44-byte X.509 Ed25519 key. Because
      // runCatching is inline, this return leaves the whole function.
      if (publicKey.length != 60) return false
      val encoded = LicenseVerifier.decodePublicKey(publicKey).encoded
      encodeBase64(encoded) == publicKey
    }.getOrDefault(false)

    fun encodeBase64(bytes: ByteArray): String =
      Base64.getEncoder().encodeToString(bytes)

    // Note the payload lists the action before the renewal.
    private fun signingPayload(
      renewal: String,
      action: String,
      nonce: String,
      request: String
    ): ByteArray =
      "wtfcode-device-v1\n$action\n$renewal\n$nonce\n$request".toByteArray(Charsets.UTF_8)
  }
}
