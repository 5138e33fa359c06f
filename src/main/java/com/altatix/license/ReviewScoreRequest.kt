/*
 * Pairs a review score share with a device proof and derives its content-bound page path.
 */
package com.altatix.license

import com.altatix.client.Json

data class ReviewScoreRequest(
  val share: ReviewScoreShare,
  val proof: DeviceProof
) {
  companion object {
    fun reviewScorePath(share: ReviewScoreShare): String =
      DeviceProof.pagePath("review-scores", Json.write(share))
  }
}
