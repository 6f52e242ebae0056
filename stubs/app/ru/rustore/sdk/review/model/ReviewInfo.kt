// Stand-in for the RuStore review SDK's ReviewInfo (the SDK is not served here).
package ru.rustore.sdk.review.model

/** One granted review flow of the app [packageName]. */
class ReviewInfo internal constructor(val packageName: String)
