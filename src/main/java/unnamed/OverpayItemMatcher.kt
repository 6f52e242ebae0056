/*
 * Claims a list item for the overpay delegate exactly when it is OverpayItem.
 */
package unnamed

import kotlin.jvm.functions.Function3

internal object OverpayItemMatcher : Function3<Any, List<Any>, Int, Boolean> {
    override fun invoke(item: Any, items: List<Any>, position: Int) =
        item is OverpayItem
}
