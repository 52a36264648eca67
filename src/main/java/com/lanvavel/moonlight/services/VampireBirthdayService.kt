/*
 * Caches the birthday state that VampireBirthdayViewModel fetches, exposes its freeLevel flag as
 * isFreeLevel, and tells the bank which offers apply to the player's language. updateFreeLevel
 * must run first, because until its observer has received a state, both offer checks return false.
 */
package com.lanvavel.moonlight.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.fragments.bank.BankTransactionSuccessFragment
import com.lanvavel.moonlight.managers.LocaleManager
import com.lanvavel.moonlight.models.viewmodels.VampireBirthdayViewModel
import com.lanvavel.moonlight.utils.observeOnce

/**
 * The vampire's birthday event, from the server's birthday state.
 */
object VampireBirthdayService {
    private val mIsFreeLevel = MutableLiveData<Boolean>()
    val isFreeLevel: LiveData<Boolean> = mIsFreeLevel
    private var mBirthday: JsonObject? = null

    fun updateFreeLevel(fragment: CommonPopup, viewModel: VampireBirthdayViewModel) {
        viewModel.birthday.observe(fragment.viewLifecycleOwner) {
            mBirthday = it
            // A state without freeLevel throws here. Crediting reposts birthday, so this observer
            // also refreshes the flag after a credit.
            mIsFreeLevel.value = it["freeLevel"].asBoolean
        }
        viewModel.getBirthday()
    }

    fun creditFreeLevel(fragment: CommonPopup, viewModel: VampireBirthdayViewModel) {
        viewModel.freeLevelCredited.observeOnce(fragment.viewLifecycleOwner) {
            fragment.openNewPopup(BankTransactionSuccessFragment.newInstance(rewarded = true))
        }
        viewModel.creditFreeLevel()
    }

    fun bankIsOneMoreAvailable(localeManager: LocaleManager) = isOfferedIn("oneMore", localeManager)

    fun bankIsSimplePromoAvailable(localeManager: LocaleManager) = isOfferedIn("simplePromo", localeManager)

    /**
     * Example: oneMore ["en"] with language "en" gives true, while no cached state or no such
     * array gives null, which == true turns into false.
     */
    private fun isOfferedIn(offer: String, localeManager: LocaleManager) =
        mBirthday?.getAsJsonArray(offer)?.any { it.asString == localeManager.language } == true
}
