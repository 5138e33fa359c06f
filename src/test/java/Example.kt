import com.altatix.client.Json
import com.altatix.license.DeviceProof
import com.altatix.license.ReviewScoreRequest
import com.altatix.license.ReviewScoreShare
import crypto.TokenUtil

/** Signs a review-score share request for each score given as an argument. */
fun main(args: Array<String>) {
  val keyPair = DeviceProof.generateKeyPair()
  // A server would hand out this nonce.
  val nonce = TokenUtil.newRandomToken()
  for (score in args.map(String::toInt)) {
    val share = ReviewScoreShare(score)
    val path = ReviewScoreRequest.reviewScorePath(share)
    val proof = DeviceProof.sign(keyPair, DeviceProof.RENEW, path, nonce)
    println(Json.write(ReviewScoreRequest(share, proof)))
    println("$path valid=${proof.valid(DeviceProof.RENEW, path)}")
  }
}
