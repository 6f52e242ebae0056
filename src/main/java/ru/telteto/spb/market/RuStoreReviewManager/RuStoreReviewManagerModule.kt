package ru.telteto.spb.market.RuStoreReviewManager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import ru.rustore.sdk.review.model.ReviewInfo
import unnamed.ReviewEvent
import unnamed.ReviewManager
import unnamed.ReviewManagerFactory

class RuStoreReviewManagerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Guards the setup while a request is pending or done; a failed request clears it, so the
     * next init asks again.
     */
    private var isInitCalled : Boolean = false
    /**
     * Single slot shared by init and makeReview, so a pending callback settles whichever promise
     * was stored last.
     */
    private var promise: Promise? = null
    // Получаем менеджера над пакетом ReviewManagerFactory
    private lateinit var manager : ReviewManager
    // Инициализируем объект для взаимодействия с процессом отзыва
    private var reviewInfo: ReviewInfo? = null

    /**
     * With replay 0 and a one-slot buffer that drops the oldest value, tryEmit never suspends.
     */
    private val _event = MutableSharedFlow<ReviewEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override fun getName(): String {
        return "RuStoreReviewManagerModule"
    }

    private fun requestReviewFlow() {
        // Once a ReviewInfo is stored it is reused, and no new request is made.
        if (reviewInfo != null) return
        // Инициируем запрос для получения данных по отзыву
        manager.requestReviewFlow()
                .addOnSuccessListener { info ->
                    reviewInfo = info
                    promise?.resolve(true)
                }
                .addOnFailureListener { throwable ->
                    isInitCalled = false
                    promise?.reject(throwable)
                }
    }

    @ReactMethod
    fun init(appPromise: Promise) {
        // The review info already arrived: nothing is left to wait for.
        if (reviewInfo != null) {
            appPromise.resolve(true)
            return
        }
        promise = appPromise
        // The promise is replaced before this check, so a repeated init hands its promise to the
        // pending request.
        if(isInitCalled) return
        isInitCalled = true
        manager = ReviewManagerFactory.create(reactApplicationContext)
        requestReviewFlow()
    }

    @ReactMethod
    fun makeReview(appPromise: Promise) {
        // Without review info (init not done, or failed) no review can run.
        if (reviewInfo == null) {
            appPromise.reject(IllegalStateException("review info not received"))
            return
        }
        promise = appPromise
        reviewInfo?.let {
            // Запускаем сценарий оставления отзыва
            manager.launchReviewFlow(it)
                    .addOnSuccessListener {
                        promise?.resolve(true)
                        // Finished is emitted on both success and failure.
                        _event.tryEmit(ReviewEvent.Finished)
                    }
                    .addOnFailureListener { throwable ->
                        promise?.reject(throwable)
                        _event.tryEmit(ReviewEvent.Finished)
                    }
        }
    }
}
