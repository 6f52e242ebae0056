/*
 * Supplies a LayoutInflater from the parent view's context for the cashback row delegate.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import kotlin.jvm.functions.Function1

internal object CashbackInfoInflater : Function1<ViewGroup, LayoutInflater> {
    override fun invoke(parent: ViewGroup) = LayoutInflater.from(parent.context)
}
