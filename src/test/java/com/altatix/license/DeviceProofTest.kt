/*
 * Tests the device proofs and page paths that review-score requests rely on. A proof from
 * DeviceProof.sign checks out only for the same action, path and key. A review-score path is
 * derived from the share's JSON, so a request read back from JSON can be rechecked against its own
 * share.
 */
package com.altatix.license

import com.altatix.client.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class DeviceProofTest {
  private val keyPair = DeviceProof.generateKeyPair()
  private val nonce = crypto.TokenUtil.newRandomToken()

  @Test
  fun `a proof is valid only for its renewal, action, key and a well-formed nonce`() {
    val proof = DeviceProof.sign(keyPair, DeviceProof.RENEW, "pages/a", nonce)
    assertTrue(proof.valid(DeviceProof.RENEW, "pages/a"))
    val otherKey = DeviceProof.encodeBase64(DeviceProof.generateKeyPair().public.encoded)
    assertFalse(proof.valid(DeviceProof.RENEW, "pages/b"))
    assertFalse(proof.valid("other", "pages/a"))
    // Swapping in another device's public key leaves the signature unmatched, so the proof fails.
    assertFalse(proof.copy(publicKey = otherKey).valid(DeviceProof.RENEW, "pages/a"))
    // Signing accepts a malformed nonce without throwing; only valid rejects it.
    val badNonce = DeviceProof.sign(keyPair, DeviceProof.RENEW, "pages/a", "short")
    assertFalse(badNonce.valid(DeviceProof.RENEW, "pages/a"))
  }

  @Test
  fun `only a key that re-encodes to the same 60 characters is valid`() {
    val key = DeviceProof.encodeBase64(keyPair.public.encoded)
    assertTrue(DeviceProof.isValidPublicKey(key))
    assertFalse(DeviceProof.isValidPublicKey(key.dropLast(4)))
    // The last data character carries two padding bits; setting one keeps the decoded bytes.
    assertFalse(DeviceProof.isValidPublicKey(key.substring(0, 58) + (key[58] + 1) + "="))
  }

  @Test
  fun `a page path is bound to its body`() {
    val path = DeviceProof.pagePath("p", "body")
    assertTrue(path.startsWith("pages/p/"))
    // The eight characters of "pages/p/" are followed by 43 characters that change with the body,
    // the same length as a sha256Base64 result.
    assertEquals(8 + 43, path.length)
    assertEquals(path, DeviceProof.pagePath("p", "body"))
    assertNotEquals(path, DeviceProof.pagePath("p", "body2"))
    val share = ReviewScoreShare(3)
    assertEquals(
      DeviceProof.pagePath("review-scores", Json.write(share)),
      ReviewScoreRequest.reviewScorePath(share)
    )
  }

  @Test
  fun `a review-score request survives JSON with a valid proof`() {
    val share = ReviewScoreShare(8)
    val path = ReviewScoreRequest.reviewScorePath(share)
    val proof = DeviceProof.sign(keyPair, DeviceProof.RENEW, path, nonce)
    val request = ReviewScoreRequest(share, proof)
    val read = Json.mapper.readValue(Json.write(request), ReviewScoreRequest::class.java)
    assertEquals(request, read)
    // The path is recomputed from the share read back, so the proof is checked against the
    // deserialized content rather than the original.
    assertTrue(read.proof.valid(DeviceProof.RENEW, ReviewScoreRequest.reviewScorePath(read.share)))
  }
}
