/*
 * Wraps an activity-result launcher for scanning. The launcher is registered in the given registry
 * when the lifecycle reaches onCreate, and start launches it. Every dependency is nullable so that
 * release can drop them all; after release, start does nothing and isEnabled returns false. The
 * secondary constructor takes the registry and lifecycle from a weakly held activity, and both
 * stay null if that activity is already gone.
 */
package ru.tinkoff.acquiring.sdk.cardscanners.delegate

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import unnamed.Vw
import unnamed.Ww
import unnamed.Yw
import unnamed.i3

open class AsdkCardScannerDelegate(
    private var registry: ActivityResultRegistry?,
    private var lifecycle: Lifecycle?,
    private var contract: Vw?,
    private var callback: i3?,
    private var scanType: Yw?,
    private var isEnabledChecker: (() -> Boolean)?
) : Ww {

    private var launcher: ActivityResultLauncher<Unit>? = null

    // registers the scanner launcher in the activity result registry
    private val observer = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            // A null registry, scanType, contract or callback throws here, during the owner's
            // onCreate.
            launcher = registry?.register(
                scanType?.name!!,
                contract!!,
                callback!!
            )!!
        }
    }

    init {
        // Observers added after ON_CREATE are still brought up to the current state, so onCreate
        // runs either way.
        lifecycle?.addObserver(observer)
    }

    constructor(
        activity: WeakReference<out ComponentActivity?>,
        contract: Vw,
        callback: i3?,
        scanType: Yw,
        isEnabledChecker: () -> Boolean
    ) : this(
        activity.get()?.activityResultRegistry,
        activity.get()?.lifecycle,
        contract,
        callback,
        scanType,
        isEnabledChecker
    )

    fun release() {
        launcher = null
        lifecycle?.removeObserver(observer)
        lifecycle = null
        registry = null
        contract = null
        callback = null
        scanType = null
        isEnabledChecker = null
    }

    override fun isEnabled(): Boolean {
        // A missing checker counts as disabled.
        return isEnabledChecker?.invoke() == true
    }

    override fun start() {
        // This is a no-op before onCreate has registered the launcher, or after release.
        launcher?.launch(Unit)
    }

    companion object
}
