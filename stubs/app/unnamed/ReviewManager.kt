// Stand-in for the RuStore review SDK's manager and factory (the SDK is not served here).
package unnamed

import android.content.Context
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.review.model.ReviewInfo

object ReviewManagerFactory {
    fun create(context: Context): ReviewManager = ReviewManager(context.applicationContext)
}

/** The store's review form; a test's own call may set [storeError]. */
class ReviewManager internal constructor(private val context: Context) {

    fun requestReviewFlow(): Task<ReviewInfo> = Task.of {
        storeError?.let { throw it }
        ReviewInfo(context.packageName)
    }

    fun launchReviewFlow(reviewInfo: ReviewInfo): Task<Unit> = Task.of {
        storeError?.let { throw it }
        check(reviewInfo.packageName == context.packageName) { "review flow of another app" }
    }

    companion object {
        @JvmStatic var storeError: Throwable? = null
    }
}
