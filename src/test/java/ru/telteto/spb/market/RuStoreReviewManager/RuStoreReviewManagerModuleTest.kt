/*
 * Robolectric tests of the order of RuStoreReviewManagerModule's calls: init then makeReview both
 * resolve true, init may be called again, and makeReview rejects before a successful init.
 * ReviewManager.storeError makes the store fail, and its exception reaches the rejected promise as
 * the same object.
 */
package ru.telteto.spb.market.RuStoreReviewManager

import host.rn.RecordingPromise
import host.rn.TestReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ReviewManager

@RunWith(RobolectricTestRunner::class)
class RuStoreReviewManagerModuleTest {
    private val module = RuStoreReviewManagerModule(TestReactContext(RuntimeEnvironment.getApplication()))

    @After
    fun resetStore() {
        // Static, so it is cleared after each test.
        ReviewManager.storeError = null
    }

    @Test
    fun initThenMakeReviewResolveTrue() {
        val init = RecordingPromise().also { module.init(it) }
        val review = RecordingPromise().also { module.makeReview(it) }
        assertEquals(true, init.value)
        assertEquals(true, review.value)
        assertEquals("a second init", true, RecordingPromise().also { module.init(it) }.value)
    }

    @Test
    fun makeReviewBeforeInitRejects() {
        val review = RecordingPromise().also { module.makeReview(it) }
        assertTrue(review.rejected)
    }

    @Test
    fun storeErrorRejectsInitAndMakeReview() {
        val error = IllegalStateException("store unavailable")
        ReviewManager.storeError = error
        val init = RecordingPromise().also { module.init(it) }
        assertTrue(init.rejected)
        assertSame(error, init.throwable)
        // A failed init leaves the module as if never initialized.
        assertTrue("makeReview after the failed init", RecordingPromise().also { module.makeReview(it) }.rejected)
        ReviewManager.storeError = null
        // With the error cleared, the same module's init succeeds again.
        assertEquals("init again", true, RecordingPromise().also { module.init(it) }.value)

        // Set after a successful init, the error now rejects makeReview itself.
        ReviewManager.storeError = error
        val review = RecordingPromise().also { module.makeReview(it) }
        assertSame(error, review.throwable)
    }
}
