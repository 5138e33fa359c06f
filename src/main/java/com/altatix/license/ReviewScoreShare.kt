package com.altatix.license

/** A review score that a device shares; its JSON is hashed into the request's path. */
data class ReviewScoreShare(val score: Int)
