/*
 * Builds the AdapterDelegates that render each kind of benefit row in a RecyclerView whose items
 * are a List<Any>. Each create function passes four pieces to adapterDelegateViewBinding: a
 * function that inflates the row's view binding, a matcher object that claims items by their type,
 * an inflater object that supplies the parent's LayoutInflater, and a setup function that
 * registers a bind block. The setup runs once per created holder. The bind block runs each time
 * that holder is bound to an item, so every view a previous item may have changed has to be reset
 * there. The close and split delegates capture an onClose callback when they are created.
 */
package unnamed

import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewBindingViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateViewBinding
import com.yandex.pay.widgets.info.internal.presentation.dialogs.view.BenefitStepsView

/**
 * Registers the cashback row for CashbackInfo items; setupCashbackDelegate only installs the bind
 * block, and the views are written by updateCashbackViews on every bind.
 */
internal fun createCashbackDelegate(): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<CashbackInfo, Any, CashbackItemBinding>(
        ::inflateCashbackBinding,
        CashbackInfoMatcher,
        CashbackInfoInflater,
        ::setupCashbackDelegate,
    )

/**
 * Inflates without attaching to root because RecyclerView adds the row view to its parent itself;
 * every inflate function below does the same.
 */
private fun inflateCashbackBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): CashbackItemBinding = CashbackItemBinding.inflate(layoutInflater, root, false)

private fun setupCashbackDelegate(holder: AdapterDelegateViewBindingViewHolder<CashbackInfo, CashbackItemBinding>) =
    holder.bind { updateCashbackViews(holder) }

/**
 * Chooses which of the cashback value, the plus-card value and the separator are visible from
 * which item strings are non-empty, then copies the non-null strings into their views.
 */
private fun updateCashbackViews(holder: AdapterDelegateViewBindingViewHolder<CashbackInfo, CashbackItemBinding>) = with(holder) {
    binding.ypayTitle.text = context.getString(StringRes.cashbackTitle)

    // A recycled row may have hidden these, so each bind starts with all three shown.
    binding.ypayCashbackValue.isVisible = true
    binding.ypayPlusCardValue.isVisible = true
    binding.ypaySeparator.isVisible = true

    // Only plus-card value present (cashback null or empty, plus card non-empty): hide the
    // cashback value and the separator. Example: cashback "" and plus card "5%" shows only the
    // plus-card view reading 5%.
    if (item.cashbackValue().isNullOrEmpty()) {
        if (!item.plusCardValue().isNullOrEmpty()) {
            binding.ypayCashbackValue.isVisible = false
            binding.ypaySeparator.isVisible = false
        }
    }
    // Only cashback value present: hide the plus-card value and the separator. When both or
    // neither are present, all three stay shown.
    if (!item.cashbackValue().isNullOrEmpty()) {
        if (item.plusCardValue().isNullOrEmpty()) {
            binding.ypayPlusCardValue.isVisible = false
            binding.ypaySeparator.isVisible = false
        }
    }

    // A null value leaves that view's previous text, possibly from a recycled row, and the view is
    // hidden only when the other value is non-empty; an empty string is written as is.
    item.plusCardValue()?.let {
        binding.ypayPlusCardValue.text = it
    }

    item.cashbackValue()?.let {
        binding.ypayCashbackValue.text = it
    }
}

/**
 * Registers the text row for TextItem items, with all view work done in updateTextViews on each
 * bind.
 */
internal fun createTextDelegate(): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<TextItem, Any, TextItemBinding>(
        ::inflateTextBinding,
        TextItemMatcher,
        TextItemInflater,
        ::setupTextDelegate,
    )

private fun inflateTextBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): TextItemBinding = TextItemBinding.inflate(layoutInflater, root, false)

private fun setupTextDelegate(holder: AdapterDelegateViewBindingViewHolder<TextItem, TextItemBinding>) =
    holder.bind { updateTextViews(holder) }

/**
 * Colours are resolved against the current theme on every bind and wrapped in new spans; any
 * Throwable from resolving them or applying the text is caught and the bind simply ends.
 */
@Suppress("TooGenericExceptionCaught")
private fun updateTextViews(holder: AdapterDelegateViewBindingViewHolder<TextItem, TextItemBinding>) = with(holder) {
    try {
        val mainTextSpan = ForegroundColorSpan(
            ResourcesCompat.getColor(context.resources, TextColors.mainColor, context.theme)
        )
        val creditLimitSpan = ForegroundColorSpan(
            ResourcesCompat.getColor(context.resources, TextColors.creditLimitColor, context.theme)
        )
        // The first and third span factories both return the same mainTextSpan instance, and the
        // second returns the credit-limit span.
        TextSpanFormatter.applyText(
            binding.ypayText,
            item.text(),
            { mainTextSpan },
            { creditLimitSpan },
            { mainTextSpan },
            false
        )
    } catch (ignored: Throwable) {
    }
}

/**
 * onClose is captured once, when the delegate is created, and every close row this delegate binds
 * shares it.
 */
internal fun createCloseDelegate(onClose: () -> Unit): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<BenefitItem.Close, Any, CloseItemBinding>(
        ::inflateCloseBinding,
        CloseItemMatcher,
        CloseItemInflater,
        { setupCloseDelegate(onClose, this) },
    )

private fun inflateCloseBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): CloseItemBinding = CloseItemBinding.inflate(layoutInflater, root, false)

private fun setupCloseDelegate(
    onClose: () -> Unit,
    holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Close, CloseItemBinding>,
) = holder.bind { updateCloseViews(holder, onClose) }

private fun updateCloseViews(
    holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Close, CloseItemBinding>,
    onClose: () -> Unit,
) = with(holder) {
    // The listener is replaced on each bind, so a recycled row does not keep its previous item's
    // listener; it calls onClose without passing the item.
    binding.closeButton.setOnClickListener { onClose() }
    binding.ypayTitle.text = item.title()
    binding.ypaySubtitle.text = item.subtitle()

    binding.ypayIcon.setImageResource(
        when (item.type()) {
            BenefitType.CASHBACK -> IconRes.cashbackIcon
            BenefitType.SPLIT -> IconRes.splitIcon
        }
    )
}

/**
 * Split rows get the onClose callback captured at creation, just like close rows.
 */
internal fun createSplitDelegate(onClose: () -> Unit): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<BenefitItem.Split, Any, SplitItemBinding>(
        ::inflateSplitBinding,
        SplitItemMatcher,
        SplitItemInflater,
        { setupSplitDelegate(onClose, this) },
    )

private fun inflateSplitBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): SplitItemBinding = SplitItemBinding.inflate(layoutInflater, root, false)

private fun setupSplitDelegate(
    onClose: () -> Unit,
    holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Split, SplitItemBinding>,
) = holder.bind { updateSplitViews(holder, onClose) }

private fun updateSplitViews(
    holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Split, SplitItemBinding>,
    onClose: () -> Unit,
) = with(holder) {
    // The split button invokes the same onClose callback that the close row's button uses.
    binding.splitButton.setOnClickListener { onClose() }

    binding.ypayIcon.setImageResource(
        when (item.type()) {
            BenefitType.CASHBACK -> IconRes.cashbackIcon
            BenefitType.SPLIT -> IconRes.splitIcon
        }
    )

    // Assigned on every bind in both directions, so a recycled SPLIT row hides the second shimmer
    // line that a CASHBACK row had shown.
    binding.ypayShimmerSubtitleSecondLine.isVisible = item.type() == BenefitType.CASHBACK
}

internal fun createItemShimmerDelegate(): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<BenefitItem.Shimmer, Any, ItemShimmerBinding>(
        ::inflateItemShimmerBinding,
        ShimmerItemMatcher,
        ShimmerItemInflater,
        ::setupItemShimmerDelegate,
    )

private fun inflateItemShimmerBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): ItemShimmerBinding = ItemShimmerBinding.inflate(layoutInflater, root, false)

private fun setupItemShimmerDelegate(holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Shimmer, ItemShimmerBinding>) =
    holder.bind { updateItemShimmerHeight(holder) }

/**
 * Sets the shimmer view's height from a dimension resource chosen by item type.
 */
private fun updateItemShimmerHeight(holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Shimmer, ItemShimmerBinding>) = with(holder) {
    // getDimension returns pixels as a Float and toInt truncates, so a dimension resolving to
    // 96.75 px gives a height of 96.
    val height = binding.root.resources.getDimension(
        when (item.type()) {
            BenefitType.CASHBACK -> DimenRes.shimmerHeightCashback
            BenefitType.SPLIT -> DimenRes.shimmerHeightSplit
        }
    ).toInt()

    // updateLayoutParams changes the view's existing layout params and sets them back on the view,
    // which requests a new layout.
    binding.ypayItemShimmer.updateLayoutParams {
        this.height = height
    }
}

internal fun createOverpayDelegate(): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<OverpayItem, Any, OverpayItemBinding>(
        ::inflateOverpayBinding,
        OverpayItemMatcher,
        OverpayItemInflater,
        { setupOverpayDelegate(this) },
    )

private fun inflateOverpayBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): OverpayItemBinding = OverpayItemBinding.inflate(layoutInflater, root, false)

private fun setupOverpayDelegate(holder: AdapterDelegateViewBindingViewHolder<OverpayItem, OverpayItemBinding>) =
    holder.bind { updateOverpayViews(holder) }

/**
 * Builds the overpay text with split-coloured highlights, binds the overpay icon and toggles the
 * info view; any Throwable skips the steps after the failing one.
 */
@Suppress("TooGenericExceptionCaught")
private fun updateOverpayViews(holder: AdapterDelegateViewBindingViewHolder<OverpayItem, OverpayItemBinding>) = with(holder) {
    try {
        val splitSpan =
            ForegroundColorSpan(
                ResourcesCompat.getColor(context.resources, TextColors.splitColor, context.theme)
            )
        val mainTextSpan =
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    context.resources,
                    TextColors.mainColor,
                    context.theme
                )
            )

        TextSpanFormatter.applyOverpayText(
            binding.ypayText,
            item.overpayInfo(),
            { mainTextSpan },
            { splitSpan },
            { mainTextSpan },
            false
        )

        // The icon gets the same overpayInfo object as the text, along with an icon theme built
        // for ThemeMode.SYSTEM from this context.
        binding.overpayIcon.bind(
            item.overpayInfo(),
            TextSpanFormatter.createIconTheme(ThemeMode.SYSTEM, context)
        )

        // Set last, so if an earlier step throws, the info view keeps the visibility from the
        // row's previous bind.
        binding.ypayOverpayInfo.isVisible = item.overpayInfo().isVisible
    } catch (ignored: Throwable) {
    }
}

internal fun createBenefitStepsDelegate(): AdapterDelegate<List<Any>> =
    adapterDelegateViewBinding<BenefitItem.Steps, Any, BenefitStepsItemBinding>(
        ::inflateBenefitStepsBinding,
        BenefitStepsItemMatcher,
        BenefitStepsItemInflater,
        ::setupBenefitStepsDelegate,
    )

private fun inflateBenefitStepsBinding(
    layoutInflater: LayoutInflater,
    root: ViewGroup,
): BenefitStepsItemBinding = BenefitStepsItemBinding.inflate(layoutInflater, root, false)

private fun setupBenefitStepsDelegate(holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Steps, BenefitStepsItemBinding>) =
    holder.bind { updateBenefitSteps(holder) }

/**
 * Both types produce a title and four steps. Steps one, two and four share icons, and only the
 * third icon and the texts differ by type.
 */
private fun updateBenefitSteps(holder: AdapterDelegateViewBindingViewHolder<BenefitItem.Steps, BenefitStepsItemBinding>) = with(holder) {
    when (item.type()) {
        BenefitType.CASHBACK -> binding.ypayBenefitSteps.setSteps(
            context.getString(StringRes.cashbackStepsTitle),
            listOf(
                BenefitStepsView.Step(IconRes.stepOneIcon, context.getString(StringRes.cashbackStep1)),
                BenefitStepsView.Step(IconRes.stepTwoIcon, context.getString(StringRes.cashbackStep2)),
                BenefitStepsView.Step(IconRes.cashbackStepThreeIcon, context.getString(StringRes.cashbackStep3)),
                BenefitStepsView.Step(IconRes.stepFourIcon, context.getString(StringRes.cashbackStep4)),
            )
        )

        BenefitType.SPLIT -> binding.ypayBenefitSteps.setSteps(
            context.getString(StringRes.splitStepsTitle),
            listOf(
                BenefitStepsView.Step(IconRes.stepOneIcon, context.getString(StringRes.splitStep1)),
                BenefitStepsView.Step(IconRes.stepTwoIcon, context.getString(StringRes.splitStep2)),
                BenefitStepsView.Step(IconRes.splitStepThreeIcon, context.getString(StringRes.splitStep3)),
                BenefitStepsView.Step(IconRes.stepFourIcon, context.getString(StringRes.splitStep4)),
            )
        )
    }
}
