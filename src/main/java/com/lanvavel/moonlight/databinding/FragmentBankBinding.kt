/*
 * View binding for the bank layout. It holds the five product slots and the Black Friday group,
 * and shows or hides three banners from LiveData values. The setters of marketing,
 * neilReleaseService and vampireBirthdayService each start observing with lifecycleOwner, so
 * lifecycleOwner has to be set before them. Setting one of them again adds another observer that
 * drives the same banner.
 */
package com.lanvavel.moonlight.databinding

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.services.NeilReleaseService
import com.lanvavel.moonlight.services.VampireBirthdayService
import com.lanvavel.moonlight.views.layouts.BankProductLayout

/**
 * Binding of fragment_bank.xml; the banners follow the bound view model and services, observed
 * with [lifecycleOwner], which is to be set first.
 */
class FragmentBankBinding private constructor(val root: View) {
    val product1: BankProductLayout = root.findViewById(R.id.product1)
    val product2: BankProductLayout = root.findViewById(R.id.product2)
    val product3: BankProductLayout = root.findViewById(R.id.product3)
    val product4: BankProductLayout = root.findViewById(R.id.product4)
    val product5: BankProductLayout = root.findViewById(R.id.product5)
    val bankBlackFridayGroup: View = root.findViewById(R.id.bank_black_friday_group)

    /**
     * Read by banner; it must be non-null before any of the three observed properties is assigned.
     */
    var lifecycleOwner: LifecycleOwner? = null

    var vampireImage: Drawable? = null
        set(value) {
            field = value
            // The image view is looked up again on each assignment.
            root.findViewById<ImageView>(R.id.bank_vampire_image).setImageDrawable(value)
        }

    /**
     * The default 0 does not run the setter; only an assignment updates the text.
     */
    var freeAmount = 0
        set(value) {
            field = value
            // For example, 2400 gives product5 the free_amount string formatted with 2400.
            product5.freeText = root.context.getString(R.string.free_amount, value)
        }

    var marketing: MarketingViewModel? = null
        set(value) {
            field = value
            // The banner is shown while the list of doubled levels is non-empty; an empty list
            // hides it.
            value?.doubledLevels?.let { banner(R.id.bank_doubled_levels, it) { levels -> levels.isNotEmpty() } }
        }

    var neilReleaseService: NeilReleaseService? = null
        set(value) {
            field = value
            // isActive holds a nullable Boolean; both null and false hide the banner.
            value?.isActive?.let { banner(R.id.bank_neil_release, it) { active -> active == true } }
        }

    var vampireBirthdayService: VampireBirthdayService? = null
        set(value) {
            field = value
            // A null view model or service skips the observation, and the banner keeps whatever
            // visibility the layout gave it.
            value?.isFreeLevel?.let { banner(R.id.bank_birthday, it) { free -> free } }
        }

    /**
     * Looks the banner up once, then sets its visibility on every value; the observation stops
     * when lifecycleOwner is destroyed.
     */
    private fun <T> banner(id: Int, data: LiveData<T>, shown: (T) -> Boolean) {
        val banner = root.findViewById<View>(id)
        data.observe(lifecycleOwner!!) { banner.visibility = if (shown(it)) View.VISIBLE else View.GONE }
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentBankBinding(inflater.inflate(R.layout.fragment_bank, parent, attachToParent))
    }
}
