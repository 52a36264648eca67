/*
 * Runs an in-app purchase popup with five product slots. Each slot's offer comes from the billing
 * library, server marketing data and two seasonal services. On view creation it builds a
 * BillingManager, registers observers and asks for doubled levels; once the billing connection is
 * up, product details fill the slots. A purchase callback becomes a TransactionDetails sent to the
 * transaction view model, and a successful server result triggers consumption, whose callback
 * opens the success or registration popup. Promotion badges are recomputed whenever doubled
 * levels, the Neil release state or the birthday state change.
 */
package com.lanvavel.moonlight.fragments.bank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.databinding.FragmentBankBinding
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.fragments.alert.FinalizeRegistrationAlertFragment
import com.lanvavel.moonlight.managers.AnalyticsManager
import com.lanvavel.moonlight.managers.BillingManager
import com.lanvavel.moonlight.managers.LocaleManager
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.entities.TransactionDetails
import com.lanvavel.moonlight.models.viewmodels.BankTransactionViewModel
import com.lanvavel.moonlight.models.viewmodels.MarketingViewModel
import com.lanvavel.moonlight.models.viewmodels.VampireBirthdayViewModel
import com.lanvavel.moonlight.services.BlackFridayService
import com.lanvavel.moonlight.services.NeilReleaseService
import com.lanvavel.moonlight.services.VampireBirthdayService
import com.lanvavel.moonlight.utils.ApplicationImageResolver
import com.lanvavel.moonlight.utils.observeOnce
import com.lanvavel.moonlight.views.layouts.BankProductLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as its own click listener and billing listener, and is passed to each product layout
 * through setData.
 */
class BankFragment : CommonPopup(false), View.OnClickListener, BillingManager.IBillingManager {

    private val mBankTransactionViewModel: BankTransactionViewModel by viewModel()
    private val mMarketingViewModel: MarketingViewModel by sharedViewModel()
    private val mVampireBirthdayViewModel: VampireBirthdayViewModel by sharedViewModel()
    private val mLocaleManager: LocaleManager by inject()
    private val mPlayerData: PlayerData by inject()

    private lateinit var mBinding: FragmentBankBinding
    private lateinit var mBillingManager: BillingManager
    /**
     * Product ids in positions 0 to 4 map to product1 to product5, so the resource array must hold
     * at least five entries or the indexing below throws.
     */
    private lateinit var inAppProducts: Array<String>
    /**
     * Ids of products with an x2 promotion, cleared and rebuilt each time doubledLevels emits.
     */
    private val doubleLevelProducts: MutableList<String> = mutableListOf()

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View {
        mBinding = FragmentBankBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded here so the array exists before onViewCreated runs setupObservers, which reads it
        // through updateAllProductPromotion.
        inAppProducts = resources.getStringArray(R.array.in_app_products)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mBinding.lifecycleOwner = this
        // Falls back to 2400 when the session carries no marketing data.
        mBinding.freeAmount = mPlayerData.session.marketing?.freeLevelAmount ?: 2400
        mBinding.marketing = mMarketingViewModel
        mBinding.vampireImage = ApplicationImageResolver.getApplicationVampireDrawable(requireActivity())
        mBillingManager = BillingManager(requireActivity())
        // Must run after mBillingManager is assigned, because setupObservers observes its
        // connection LiveData.
        setupObservers()
        mMarketingViewModel.getDoubledLevels()

        (activity as? ApplicationActivity)?.loadingObserver(mBillingManager)

        // Routes onPurchasesUpdated and onConsumeResponse to this fragment.
        mBillingManager.setListener(this)
        mBinding.neilReleaseService = NeilReleaseService
        mBinding.vampireBirthdayService = VampireBirthdayService
    }

    override fun onDestroy() {
        mBillingManager.onDestroy()
        super.onDestroy()
    }

    override fun onPurchasesUpdated(purchase: Purchase, skuDetail: SkuDetails?) {
        // Without SKU details there is no price or currency, so the purchase is ignored.
        skuDetail ?: return

        // Builds one transaction per SKU in the purchase, where priceAmountMicros 4990000 / 1E6f
        // gives "4.99". Pending purchases go to initTransaction, all other states to
        // notifyTransaction.
        purchase.skus.forEach {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                val transaction = TransactionDetails(
                    mPlayerData.session.user.id, it,
                    getString(R.string.country), (skuDetail.priceAmountMicros / 1E6f).toString(),
                    skuDetail.priceCurrencyCode, purchase.orderId.toString(), purchase.originalJson, purchase.signature
                )

                mBankTransactionViewModel.initTransaction(transaction)
            } else {
                val transaction = TransactionDetails(
                    mPlayerData.session.user.id, it,
                    getString(R.string.country), (skuDetail.priceAmountMicros / 1E6f).toString(),
                    skuDetail.priceCurrencyCode, purchase.orderId.toString(), purchase.originalJson, purchase.signature
                )

                mBankTransactionViewModel.notifyTransaction(transaction)
            }
        }
    }

    /**
     * Registered users get the success popup, and closing it asks the activity for a rating and
     * informs NeilReleaseService; unregistered users are sent to finish registration.
     */
    override fun onConsumeResponse() {
        if (mPlayerData.isRegistered) {
            val fragment = BankTransactionSuccessFragment.newInstance(false)
            fragment.setOnSelfClose {
                (parentActivity?.get() as ApplicationActivity).mRatingManager.tryToShowRating()
                NeilReleaseService.onConsume()
            }
            openNewPopup(fragment)
        } else
            openNewPopup(
                FinalizeRegistrationAlertFragment.newInstance(
                    isPaymentError = false, closePopups = true
                )
            )
    }

    override fun onClick(v: View?) {
        // Ignores every click while a purchase flow is running, so a second purchase cannot start.
        if (mBillingManager.isPurchasing) return
        when (v) {
            is BankProductLayout -> {
                // The birthday free level is checked first, then the regular free level, otherwise
                // a paid purchase starts; skuDetails must have been set through setData or the !!
                // throws.
                if (v.isBirthdayFreeLevel) {
                    VampireBirthdayService.creditFreeLevel(this, mVampireBirthdayViewModel)
                } else if (v.isFreeLevel) {
                    mMarketingViewModel.freeLevel()
                } else {
                    mBillingManager.purchase(requireActivity(), v.skuDetails!!)
                }
            }
        }
    }

    /**
     * Runs each time the connection is established or skuDetails emits, applying SKU data, free
     * level flags and the seasonal observers to the slots.
     */
    private fun configureViews() {
        mBillingManager.skuDetails.value?.forEach {
            configureView(it)
        }

        // Free level
        if (mPlayerData.session.marketing?.freeLevel == true) {
            mBinding.let {
                // Slot 5 is shown as free only while the Neil release is not active.
                it.product5.setFreeLevel(NeilReleaseService.isActive.value == false)
                updateLevel5PromoOneMore()
            }
        }
        // Refreshes slot 5 badges on every change, and clears its free level once the release
        // becomes active.
        NeilReleaseService.isActive.observe(viewLifecycleOwner) {
            updateLevel5PromoOneMore()
            if (it == false) return@observe
            mBinding.product5.setFreeLevel(false)
        }

        // Birthday free level
        VampireBirthdayService.isFreeLevel.observe(viewLifecycleOwner, {
            mBinding.let { binding ->
                binding.product1.setBirthdayFreeLevel(it)
                updateLevel1PromoOneMore()
            }
        })
        // Requests the current birthday free-level state, which the isFreeLevel observer above
        // then applies to slot 1.
        VampireBirthdayService.updateFreeLevel(this, mVampireBirthdayViewModel)
    }

    private fun configureView(sku: SkuDetails) {
        // Matches the SKU id to a slot by its position in in_app_products; ids outside the first
        // five are ignored.
        when (sku.sku) {
            inAppProducts[0] -> mBinding.product1.setData(sku, this)
            inAppProducts[1] -> mBinding.product2.setData(sku, this)
            inAppProducts[2] -> mBinding.product3.setData(sku, this)
            inAppProducts[3] -> mBinding.product4.setData(sku, this)
            inAppProducts[4] -> mBinding.product5.setData(sku, this)
        }

        // Black Friday banner visibility is reapplied for each configured SKU.
        if (BlackFridayService.isActive) {
            mBinding.bankBlackFridayGroup.visibility = View.VISIBLE
        } else {
            mBinding.bankBlackFridayGroup.visibility = View.GONE
        }
    }

    private fun setupObservers() {
        // Promotion
        mMarketingViewModel.doubledLevels.observe(viewLifecycleOwner, {
            doubleLevelProducts.clear()
            it.forEach { s ->
                doubleLevelProducts.add(BillingManager.getInAppProductId(s.toInt() / 2))
            }
            updateAllProductPromotion()
        })
        if (mPlayerData.session.marketing?.freeLevel == true) {
            // Only the first result is handled. Success turns slot 5 back into a paid product,
            // clears the session flag, tracks the reward and opens the rewarded success popup;
            // failure leaves it free.
            mMarketingViewModel.freeLevelSuccess.observeOnce(viewLifecycleOwner, {
                mBinding.product5.setFreeLevel(!it)
                if (it) {
                    mPlayerData.session.marketing?.freeLevel = false
                    AnalyticsManager.trackBankReward(requireContext())
                    openNewPopup(
                        BankTransactionSuccessFragment.newInstance(
                            rewarded = true
                        )
                    )
                }
            })
        }
        // contentIfNotHandled yields null for an event already taken, so each result acts once.
        // Nothing happens unless first is true and details are present.
        mBankTransactionViewModel.transactionSuccess.observe(viewLifecycleOwner, { event ->
            val transactionResult = event.contentIfNotHandled
            if (transactionResult == null || !transactionResult.first)
                return@observe
            transactionResult.second?.let { transactionDetails ->
                NeilReleaseService.setPendingConsume(true)
                // The pending-consume flag is set before consumption starts. Afterwards doubled
                // levels are refetched and the purchase is tracked; token, currency and amount
                // must be non-null.
                mBillingManager.consumeAsync(transactionDetails.token!!)

                mMarketingViewModel.getDoubledLevels()
                AnalyticsManager.trackInAppPurchase(
                    requireContext(),
                    transactionDetails.currency!!,
                    transactionDetails.amount!!
                )
            }
        })

        // Billing
        mBillingManager.isConnectionEstablished.observe(viewLifecycleOwner, {
            // Reuses products already retrieved; otherwise it waits for skuDetails and starts the
            // query.
            if (mBillingManager.productRetrieved) {
                configureViews()
            } else {
                mBillingManager.skuDetails.observe(viewLifecycleOwner, {
                    configureViews()
                })
                /* Retrieve products */
                mBillingManager.querySkuDetailsAsync()
            }
        })

        // First pass runs with an empty doubled list, so only the seasonal services can show
        // badges yet.
        updateAllProductPromotion()
    }

    private fun updateAllProductPromotion() {
        // The when routes each id to the slot of the first equal entry, refreshing all five slots.
        inAppProducts.forEach {
            when (it) {
                inAppProducts[0] -> updateLevel1PromoOneMore()
                inAppProducts[1] -> updateEventPromotion(mBinding.product2, inAppProducts[1])
                inAppProducts[2] -> updateEventPromotion(mBinding.product3, inAppProducts[2])
                inAppProducts[3] -> updateEventPromotion(mBinding.product4, inAppProducts[3])
                inAppProducts[4] -> updateLevel5PromoOneMore()
            }
        }
    }

    private fun updateEventPromotion(
        view: BankProductLayout,
        product: String
    ) {
        // True when the release is active and the product id contains half of any active level as
        // text. For example, level 10 gives "5", which matches any id containing "5".
        val oneMore = NeilReleaseService.isActive.value == true && NeilReleaseService.activeLevels.any {
            product.contains((it / 2).toString())
        }
        // The birthday service can add the one-more badge, and also the x2 badge next to the
        // doubled-levels list.
        view.setHasOneMorePromotion(oneMore || VampireBirthdayService.bankIsOneMoreAvailable(mLocaleManager))
        view.setHasX2Promotion(doubleLevelProducts.contains(product) || VampireBirthdayService.bankIsSimplePromoAvailable(mLocaleManager))
    }

    /**
     * Slot 1 uses the shared badge logic with the first product id.
     */
    private fun updateLevel1PromoOneMore() {
        updateEventPromotion(mBinding.product1, inAppProducts[0])
    }

    /**
     * Slot 5 uses the shared badge logic with the fifth product id.
     */
    private fun updateLevel5PromoOneMore() {
        updateEventPromotion(mBinding.product5, inAppProducts[4])
    }
}
