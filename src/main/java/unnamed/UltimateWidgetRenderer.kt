/*
 * Styles and fills a checkout widget held in an UltimateWidgetBinding, in light or dark theme,
 * showing payment plans as buttons, a per-payment price and a progress view. Three public
 * extensions drive it. render applies theme colours, card background, padding and spacer sizes.
 * showShimmer shows placeholder blocks sized to the header style and hides the content views.
 * renderPlans hides the placeholders, shows the content and fills the plan buttons, progress and
 * subtitle from the plan state. Theme resources come from private lookup maps keyed by Theme, or
 * by Theme and a flag; the object holds no mutable state of its own.
 */
package unnamed

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.yandex.pay.widgets.info.api.view.YPayUltimateWidgetView
import java.util.Currency

object UltimateWidgetRenderer {

    /**
     * Card fill colour resources used when the background type is STANDARD, one per theme;
     * applyCardStyle resolves them to colour ints.
     */
    private val standardBackgroundColors: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.color.ypay_widget_card_standard_background_color_light,
        Theme.DARK to R.color.ypay_widget_card_standard_background_color_dark,
    )

    /**
     * Stroke colour resources, looked up only when viewState.f() is true in applyCardStyle.
     */
    private val strokeColors: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.color.ypay_widget_card_stroke_color_light,
        Theme.DARK to R.color.ypay_widget_card_stroke_color_dark,
    )

    /**
     * Placeholder backgrounds that showShimmer applies to the header, plans and progress blocks.
     */
    private val shimmerBackgrounds: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.drawable.ypay_widget_shimmer_background_light,
        Theme.DARK to R.drawable.ypay_widget_shimmer_background_dark,
    )

    /**
     * Shared by the title text colour and the colour span over the price part of the subtitle.
     */
    private val primaryTextColors: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.color.ypay_widget_card_primary_text_color_light,
        Theme.DARK to R.color.ypay_widget_card_primary_text_color_dark,
    )

    /**
     * Logo drawn as an ImageSpan right after the title text in bindTitle.
     */
    private val titleIcons: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.drawable.ypay_widget_yapay_logo_short_light,
        Theme.DARK to R.drawable.ypay_widget_yapay_logo_short_dark,
    )

    private val infoIcons: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.drawable.ypay_widget_info_logo_short_light,
        Theme.DARK to R.drawable.ypay_widget_info_logo_short_dark,
    )

    /**
     * Keyed by theme and whether the selected plan's price is an Amount; for an Absent price the
     * subtitle text takes the primary text colour instead.
     */
    private val subtitleColors: Map<Pair<Theme, Boolean>, Int> = mapOf(
        (Theme.LIGHT to true) to R.color.ypay_widget_text_color_light,
        (Theme.DARK to true) to R.color.ypay_widget_text_color_dark,
        (Theme.LIGHT to false) to R.color.ypay_widget_card_primary_text_color_light,
        (Theme.DARK to false) to R.color.ypay_widget_card_primary_text_color_dark,
    )

    private val splitPlansBackgrounds: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.drawable.ypay_widget_split_plans_background_light,
        Theme.DARK to R.drawable.ypay_widget_split_plans_background_dark,
    )

    /**
     * Keyed by theme and whether the button's plan is the selected one; true picks the active
     * drawable.
     */
    private val buttonBackgrounds: Map<Pair<Theme, Boolean>, Int> = mapOf(
        (Theme.LIGHT to true) to R.drawable.ypay_widget_button_background_active_light,
        (Theme.DARK to true) to R.drawable.ypay_widget_button_background_active_dark,
        (Theme.LIGHT to false) to R.drawable.ypay_widget_button_background_light,
        (Theme.DARK to false) to R.drawable.ypay_widget_button_background_dark,
    )

    /**
     * Same key as buttonBackgrounds, so text colour and background always switch together when a
     * button becomes active.
     */
    private val buttonTextColors: Map<Pair<Theme, Boolean>, Int> = mapOf(
        (Theme.LIGHT to true) to R.color.ypay_widget_card_primary_text_color_light,
        (Theme.DARK to true) to R.color.ypay_widget_card_primary_text_color_dark,
        (Theme.LIGHT to false) to R.color.ypay_widget_button_text_color_light,
        (Theme.DARK to false) to R.color.ypay_widget_button_text_color_dark,
    )

    /**
     * Keyed by the number of installments left after the prepayment, so a plan with prepayment and
     * 5 installments looks up 4; only 4, 6, 12 and 24 have icons.
     */
    private val installmentIcons: Map<Int, Int> = mapOf(
        4 to R.drawable.ypay_widget_installments_logo_short_four,
        6 to R.drawable.ypay_widget_installments_logo_short_six,
        12 to R.drawable.ypay_widget_installments_logo_short_twelve,
        24 to R.drawable.ypay_widget_installments_logo_short_twenty_four,
    )

    /**
     * Used for both the real checkout button in render and its placeholder block in showShimmer,
     * so the two share a background.
     */
    private val shimmerCheckoutBackgrounds: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.drawable.ypay_widget_checkout_button_shimmer_background_light,
        Theme.DARK to R.drawable.ypay_widget_checkout_button_shimmer_background_dark,
    )

    /**
     * Text colour that render applies to the checkout button.
     */
    private val splitButtonTextColors: Map<Theme, Int> = mapOf(
        Theme.LIGHT to R.color.ypay_widget_split_button_text_color_light,
        Theme.DARK to R.color.ypay_widget_split_button_text_color_dark,
    )

    /**
     * Applies all styling that does not depend on the plans, then makes the root visible;
     * renderPlans may hide the root again when there are no plans.
     */
    fun UltimateWidgetBinding.render(
        theme: Theme,
        viewState: YPayUltimateWidgetView.f,
    ) {
        applyCardStyle(
            view = root,
            theme = theme,
            viewState = viewState,
        )

        applyLayoutSpacing(
            binding = this,
            viewState = viewState,
        )

        bindTitle(
            view = ypayTitle,
            theme = theme,
        )

        applyTitleTextColor(
            view = ypayTitle,
            theme = theme,
        )

        applyInfoIcon(
            view = ypayInfoIcon,
            theme = theme,
        )

        applySplitButtonsStyle(
            layout = ypaySplitPlansButtonsLayout,
            theme = theme,
        )

        applyShimmerCheckoutBackground(
            view = ypayCheckoutButton,
            theme = theme,
        )

        applySplitButtonTextColor(
            button = ypayCheckoutButton,
            theme = theme,
        )

        // The bottom shimmer space and shimmer checkout block follow viewState.e(), the same value
        // renderPlans uses for the real bottom space and checkout button, so the placeholder
        // matches the final layout.
        ypayBotShimmerSpace.isVisible = viewState.e()
        ypayBlockShimmerCheckoutButton.isVisible = viewState.e()
        root.isVisible = true
    }

    /**
     * Switches from placeholders to content and binds the plan group and selected plan; selectPlan
     * is attached to each plan button's click.
     */
    fun UltimateWidgetBinding.renderPlans(
        theme: Theme,
        state: YPayUltimateWidgetView.d.b,
        viewState: YPayUltimateWidgetView.f,
        selectPlan: (Plan) -> Unit,
    ) {
        // A null or empty plan list hides the whole widget, but the rest of this method still
        // runs.
        root.isVisible = !state.c()?.plans().isNullOrEmpty()

        ypayBlockShimmerFrame.isVisible = false
        // Everything is shown first so the specific rules below can override it; moving this line
        // later would reveal views such as the checkout button that should stay hidden.
        getContentViews(this).forEach { it.isVisible = true }
        ypayBotSpace.isVisible = viewState.e()
        ypayCheckoutButton.isVisible = viewState.e()
        // Plan buttons appear only with two or more plans: a null group fails the null check, and
        // a single plan fails it > 1.
        ypaySplitPlansButtonsLayout.isVisible = state.c()?.plans()?.size.let { it != null && it > 1 }

        // Runs after the blanket show above, so a MINIFIED header hides the logo, its spacer and
        // the title again.
        applyLogoVisibility(this, viewState.h())

        // Buttons are rebuilt on every call, and the selected plan from state.b() picks which one
        // gets the active style.
        state.c()?.let { plans ->
            populateSplitPlans(
                layout = ypaySplitPlansButtonsLayout,
                planGroup = plans,
                selected = state.b(),
                theme = theme,
                selectPlan = selectPlan,
            )
        }

        // With no selected plan, the progress view and subtitle keep whatever they showed before.
        state.b()?.let { selectedPlan ->
            ypaySplitProgress.bind(selectedPlan, theme)
            bindSubtitle(
                view = ypaySubtitle,
                plan = selectedPlan,
                theme = theme,
            )
        }
    }

    /**
     * Shows the placeholder frame and hides each content view; renderPlans reverses both, so the
     * two calls toggle between loading and content.
     */
    fun UltimateWidgetBinding.showShimmer(
        theme: Theme,
        viewState: YPayUltimateWidgetView.f,
    ) {
        ypayBlockShimmerFrame.isVisible = true

        // The header placeholder takes the height of the header style so it lines up with the
        // content that later replaces it.
        applyHeaderHeight(ypayBlockShimmerHeader, viewState.h())

        applyShimmerBackground(ypayBlockShimmerHeader, theme)
        applyShimmerBackground(ypayBlockShimmerPlans, theme)
        applyShimmerBackground(ypayBlockShimmerProgress, theme)
        applyShimmerCheckoutBackground(ypayBlockShimmerCheckoutButton, theme)

        getContentViews(this).forEach { it.isVisible = false }
    }

    /**
     * Returns null and leaves the background untouched when the theme has no map entry; the other
     * helpers returning Unit? behave the same way.
     */
    private fun applyShimmerBackground(
        view: View,
        theme: Theme,
    ): Unit? {
        return shimmerBackgrounds[theme]?.let {
            view.setBackgroundResource(it)
        }
    }

    private fun applyShimmerCheckoutBackground(
        view: View,
        theme: Theme,
    ): Unit? {
        return shimmerCheckoutBackgrounds[theme]?.let {
            view.setBackgroundResource(it)
        }
    }

    private fun applySplitBackground(
        layout: LinearLayout,
        theme: Theme,
    ): Unit? {
        return splitPlansBackgrounds[theme]?.let {
            layout.setBackgroundResource(it)
        }
    }

    /**
     * The views that showShimmer hides and renderPlans shows; a view listed here stays in step
     * with both calls.
     */
    private fun getContentViews(binding: UltimateWidgetBinding): List<View> {
        return listOf(
            binding.ypayLogo,
            binding.ypayLogoSpace,
            binding.ypayTitle,
            binding.ypaySubtitle,
            binding.ypaySplitPlansButtonsLayout,
            binding.ypaySplitProgress,
            binding.ypayCheckoutButton,
        )
    }

    /**
     * All six spacers, placeholder and content alike, get the same height in applyLayoutSpacing.
     */
    private fun getSpacerViews(binding: UltimateWidgetBinding): List<Space> {
        return listOf(
            binding.ypayTopShimmerSpace,
            binding.ypayMidShimmerSpace,
            binding.ypayBotShimmerSpace,
            binding.ypayTopSpace,
            binding.ypayMidSpace,
            binding.ypayBotSpace,
        )
    }

    /**
     * Returns the logo, title and subtitle views, in that order.
     */
    fun UltimateWidgetBinding.getHeaderViews(): List<View> {
        return listOf(
            ypayLogo,
            ypayTitle,
            ypaySubtitle,
        )
    }

    /**
     * Text colour and background both depend on the theme and whether the button is active.
     */
    private fun applyButtonStyle(
        button: Button,
        theme: Theme,
        active: Boolean,
    ) {
        applyButtonTextColor(button, theme, active)
        applyButtonBackground(button, theme, active)
    }

    private fun applyButtonBackground(
        button: Button,
        theme: Theme,
        active: Boolean,
    ): Unit? {
        return buttonBackgrounds[theme to active]?.let {
            button.setBackgroundResource(it)
        }
    }

    /**
     * Appends one space after the title string and covers it with the theme's logo ImageSpan, so
     * for a title of length n the logo occupies [n, n + 1) right after the text.
     */
    private fun bindTitle(
        view: TextView,
        theme: Theme,
    ) {
        val titleText = view.context.getString(R.string.ypay_widget_checkout_button_title)

        val title = SpannableStringBuilder(titleText).apply {
            val icon = titleIcons[theme]?.let { ImageSpan(view.context, it) }

            append(' ')

            setSpan(
                icon,
                titleText.length,
                titleText.length + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        view.text = title
    }

    /**
     * Builds a bold, enlarged, primary-coloured price part followed by a subtitle part whose
     * colour depends on the kind of price.
     */
    private fun bindSubtitle(
        view: TextView,
        plan: Plan,
        theme: Theme,
    ) {
        val subtitle = SpannableStringBuilder().apply {
            val price = formatPriceText(view, plan)
            val subtitleText = getSubtitleText(view, plan)
            // Chooses the subtitle colour key; an Absent price falls back to the primary text
            // colour.
            val isAmount = plan.price() is Plan.Price.Amount
            // The text is price, one space, then subtitle text. The price styles cover
            // [0, price.length), and the subtitle text colour starts after the space. For example,
            // an 11-character price is styled over [0, 11), and the subtitle text starts at 12.
            val text = "$price $subtitleText"

            append(text)

            setSpan(
                priceColorSpan(view, theme),
                0,
                price.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

            setSpan(
                createRelativeSizeSpan(view),
                0,
                price.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

            setSpan(
                createBoldSpan(),
                0,
                price.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

            setSpan(
                subtitleColorSpan(view, theme, isAmount),
                price.length + 1,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }

        view.text = subtitle
    }

    /**
     * For an Amount price, formats the amount in the plan's currency into the price-from string;
     * for Absent, returns the payment-options string. Currency.getInstance throws
     * IllegalArgumentException when the name is not an ISO 4217 code.
     */
    private fun getSubtitleText(
        view: View,
        plan: Plan,
    ): String {
        val text = when (plan.price()) {
            is Plan.Price.Amount -> {
                val currency = Currency.getInstance(plan.currency().name)
                // plan.price() is a function call, so the check above gives no smart cast and the
                // cast is written out.
                val amount = (plan.price() as Plan.Price.Amount).amount()

                view.context.getString(
                    R.string.ypay_widget_checkout_button_price_from,
                    amount.formatPrice(view.context, currency),
                )
            }

            is Plan.Price.Absent -> {
                view.context.getString(R.string.ypay_widget_checkout_button_payment_options)
            }
        }

        return text
    }

    /**
     * Shows the per-payment amount times the number of payments. With prepayment the first
     * installment is skipped: 5 installments show installment [1]'s amount × 4. Without it, 4
     * installments show installment [0]'s amount × 4.
     */
    private fun formatPriceText(
        view: View,
        plan: Plan,
    ): String {
        val currency = Currency.getInstance(plan.currency().name)

        val (amount, installments) = if (plan.hasPrepayment()) {
            // Needs at least two installments whenever hasPrepayment() is true, or the index
            // throws.
            val installment = plan.installments()[1] as Plan.Installment
            installment.amount().toString() to plan.installments().size - 1
        } else {
            val installment = plan.installments().first() as Plan.Installment
            installment.amount().toString() to plan.installments().size
        }

        // String.format here uses the default locale.
        return "%s × %s".format(
            amount.formatPrice(view.context, currency),
            installments,
        )
    }

    private fun priceColorSpan(
        view: View,
        theme: Theme,
    ): ForegroundColorSpan? {
        return primaryTextColors[theme]?.let { color ->
            ForegroundColorSpan(view.resources.getColor(color))
        }
    }

    private fun subtitleColorSpan(
        view: View,
        theme: Theme,
        isAmount: Boolean,
    ): ForegroundColorSpan? {
        return subtitleColors[theme to isAmount]?.let { color ->
            ForegroundColorSpan(view.resources.getColor(color))
        }
    }

    private fun createBoldSpan(): StyleSpan {
        return StyleSpan(Typeface.BOLD)
    }

    /**
     * Ratio of the emphasized size to the body size, so the price scales relative to the view's
     * own text size; dimensions of 20 and 16 would give 1.25.
     */
    private fun createRelativeSizeSpan(view: View): RelativeSizeSpan {
        return RelativeSizeSpan(
            view.resources.getDimension(R.dimen.ypay_widget_card_checkout_button_subtext_text_size_emphasizedtext) /
                view.resources.getDimension(R.dimen.ypay_widget_text_size_body_m)
        )
    }

    private fun applyButtonTextColor(
        button: Button,
        theme: Theme,
        active: Boolean,
    ): Unit? {
        return buttonTextColors[theme to active]?.let { color ->
            button.setTextColor(button.resources.getColor(color))
        }
    }

    private fun applySplitButtonTextColor(
        button: Button,
        theme: Theme,
    ): Unit? {
        return splitButtonTextColors[theme]?.let { color ->
            button.setTextColor(button.resources.getColor(color))
        }
    }

    private fun applyTitleTextColor(
        view: TextView,
        theme: Theme,
    ): Unit? {
        return primaryTextColors[theme]?.let { color ->
            view.setTextColor(view.resources.getColor(color))
        }
    }

    /**
     * Sets the layout background and resets each Button child to the inactive style, skipping
     * other child types; populateSplitPlans later restyles the buttons it creates with their real
     * active state.
     */
    private fun applySplitButtonsStyle(
        layout: LinearLayout,
        theme: Theme,
    ) {
        applySplitBackground(
            layout = layout,
            theme = theme,
        )

        layout.children
            .mapNotNull { it.asButton() }
            .forEach { button ->
                applyButtonStyle(
                    button = button,
                    theme = theme,
                    active = false,
                )
            }
    }

    private fun View.asButton(): Button? {
        return this as? Button
    }

    /**
     * Height is the dimension in pixels, truncated by toInt.
     */
    private fun applyHeaderHeight(
        view: View,
        headerStyle: HeaderStyle,
    ) {
        val height = when (headerStyle) {
            HeaderStyle.STANDARD -> view.resources.getDimension(R.dimen.ypay_widget_header_size_standard)
            HeaderStyle.MINIFIED -> view.resources.getDimension(R.dimen.ypay_widget_header_size_minified)
        }

        view.updateLayoutParams<ViewGroup.LayoutParams> { this.height = height.toInt() }
        view.requestLayout()
    }

    /**
     * Logo, its spacer and title show only for STANDARD; the subtitle is not touched here.
     */
    private fun applyLogoVisibility(
        binding: UltimateWidgetBinding,
        headerStyle: HeaderStyle,
    ) {
        binding.ypayLogo.isVisible = headerStyle == HeaderStyle.STANDARD
        binding.ypayLogoSpace.isVisible = headerStyle == HeaderStyle.STANDARD
        binding.ypayTitle.isVisible = headerStyle == HeaderStyle.STANDARD
    }

    private fun applyInfoIcon(
        view: ImageView,
        theme: Theme,
    ): Unit? {
        return infoIcons[theme]?.let { view.setImageResource(it) }
    }

    /**
     * Padding and icon gap both come from the spacing size in viewState.j(). Container padding
     * goes on all four sides only when viewState.g() is true, the same flag that sets a corner
     * radius in applyCardStyle. The spacers always get containerPadding as height, and the logo
     * spacer gets iconPadding as width.
     */
    private fun applyLayoutSpacing(
        binding: UltimateWidgetBinding,
        viewState: YPayUltimateWidgetView.f,
    ) {
        val containerPadding = when (viewState.j()) {
            SpacingSize.SMALL -> binding.root.resources.getDimension(R.dimen.ypay_widget_container_padding_small)
            SpacingSize.MEDIUM -> binding.root.resources.getDimension(R.dimen.ypay_widget_container_padding_medium)
        }.toInt()

        val iconPadding = when (viewState.j()) {
            SpacingSize.SMALL -> binding.root.resources.getDimension(R.dimen.ypay_widget_card_icon_padding_size_small)
            SpacingSize.MEDIUM -> binding.root.resources.getDimension(R.dimen.ypay_widget_card_icon_padding_size_medium)
        }.toInt()

        binding.root.setPadding(
            if (viewState.g()) containerPadding else 0,
            if (viewState.g()) containerPadding else 0,
            if (viewState.g()) containerPadding else 0,
            if (viewState.g()) containerPadding else 0,
        )

        getSpacerViews(binding).forEach { view ->
            view.updateLayoutParams<ViewGroup.LayoutParams> { height = containerPadding }
            view.requestLayout()
        }

        binding.ypayLogoSpace.updateLayoutParams<ViewGroup.LayoutParams> { width = iconPadding }
        binding.ypayLogoSpace.requestLayout()
    }

    /**
     * Replaces the root background with a new GradientDrawable on each call. The fill is the theme
     * colour for STANDARD, a transparent colour resource for TRANSPARENT, or viewState.d() for
     * CUSTOM; a null fill skips setColor.
     */
    private fun applyCardStyle(
        view: View,
        theme: Theme,
        viewState: YPayUltimateWidgetView.f,
    ) {
        val backgroundColor = when (viewState.c()) {
            BackgroundType.STANDARD -> standardBackgroundColors[theme]?.let(view.resources::getColor)
            BackgroundType.TRANSPARENT -> view.resources.getColor(R.color.ypay_widget_transparent)
            BackgroundType.CUSTOM -> viewState.d()
        }

        // The stroke is drawn only when viewState.f() is true and the theme has a stroke colour.
        val strokeColor = if (viewState.f()) strokeColors[theme]?.let(view.resources::getColor) else null

        view.background = GradientDrawable().apply {
            if (viewState.g()) {
                // A non-null viewState.i() replaces the default corner radius dimension.
                cornerRadius = viewState.i() ?: view.resources.getDimension(R.dimen.ypay_widget_corner_radius)
            }

            if (strokeColor != null) {
                setStroke(
                    view.resources.getDimension(R.dimen.ypay_widget_stroke_default_size).toInt(),
                    strokeColor
                )
            }
            if (backgroundColor != null) {
                setColor(backgroundColor)
            }
        }
    }

    /**
     * Clears the layout and inflates one button per plan straight into it, so after removeAllViews
     * the child at position index is the button just inflated; skipping the clear would shift
     * those indices.
     */
    private fun populateSplitPlans(
        layout: LinearLayout,
        planGroup: PlanGroup,
        selected: Plan?,
        theme: Theme,
        selectPlan: (Plan) -> Unit,
    ) {
        layout.removeAllViews()

        planGroup.plans().forEachIndexed { index, plan ->
            View.inflate(layout.context, R.layout.ypay_widget_split_button, layout)
            val button = layout.getChildAt(index) as Button
            // A plan with prepayment shows only an installment icon on a single space; other plans
            // show the title string filled with plan.duration().
            val text = when (plan.hasPrepayment()) {
                true -> {
                    SpannableStringBuilder(" ").apply {
                        setSpan(
                            installmentIcons[plan.installments().size - 1]?.let { ImageSpan(button.context, it) },
                            0,
                            1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE,
                        )
                    }
                }

                else -> button.context.getString(R.string.ypay_widget_split_checkout_button_title, plan.duration())
            }

            button.text = text
            applyButtonStyle(
                button = button,
                theme = theme,
                active = selected == plan,
            )
            // Each listener captures its own plan, so a click reports the plan of the button
            // pressed.
            button.setOnClickListener { invokeSelectPlan(selectPlan, plan, it) }
        }
    }

    private fun invokeSelectPlan(selectPlan: (Plan) -> Unit, plan: Plan, view: View) {
        selectPlan(plan)
    }
}
