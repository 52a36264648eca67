/*
 * Builds a product card in code as a vertical stack of title, price and two hidden badges. setData
 * binds the SKU, title and click listener. Either free-level flag replaces the price with
 * freeText, and clearing both brings the SKU price back.
 */
package com.lanvavel.moonlight.views.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.lanvavel.moonlight.R

/**
 * A bank product: its title, its price (or "free") and its promotion badges.
 */
class BankProductLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var skuDetails: SkuDetails? = null
        private set
    var isFreeLevel = false
        private set
    var isBirthdayFreeLevel = false
        private set
    /**
     * Read only when the price is redrawn, so a new value shows after the next setData call or
     * free-level setter call.
     */
    var freeText: String = context.getString(R.string.free)

    private val mTitle = TextView(context)
    private val mPrice = TextView(context)
    private val mOneMore = badge(R.string.promotion_one_more)
    private val mX2 = badge(R.string.promotion_x2)

    /**
     * Tests read the children by index, so this order matters: 0 is the title, 1 the price, 2 the
     * one-more badge and 3 the x2 badge.
     */
    init {
        orientation = VERTICAL
        addView(mTitle)
        addView(mPrice)
        addView(mOneMore)
        addView(mX2)
    }

    fun setData(sku: SkuDetails, clickListener: OnClickListener) {
        skuDetails = sku
        mTitle.text = sku.title
        setOnClickListener(clickListener)
        showPrice()
    }

    fun setFreeLevel(free: Boolean) {
        isFreeLevel = free
        showPrice()
    }

    fun setBirthdayFreeLevel(free: Boolean) {
        isBirthdayFreeLevel = free
        showPrice()
    }

    fun setHasOneMorePromotion(has: Boolean) {
        mOneMore.visibility = if (has) View.VISIBLE else View.GONE
    }

    fun setHasX2Promotion(has: Boolean) {
        mX2.visibility = if (has) View.VISIBLE else View.GONE
    }

    private fun showPrice() {
        // Before setData, with no free flag set, the price text is null and the line shows empty.
        mPrice.text = if (isFreeLevel || isBirthdayFreeLevel) freeText else skuDetails?.price
    }

    private fun badge(text: Int) = TextView(context).apply {
        setText(text)
        setTextColor(context.getColor(R.color.badge))
        visibility = View.GONE
    }
}
