package com.altatix.license

/** The claims of a licence token, as LicenseVerifier.verifyLicense reads and checks them. */
data class LicenseClaims(
  val version: Int,
  val userId: String,
  val issuedAt: Long,
  val expiresAt: Long,
  val requestNonce: String,
  val device: String
)
