/*
 * Drives the bank popup from HomeActivity against the local server and BillingClient's settable
 * purchase state. openBank signs a player in and waits for the Neil release state and the first
 * SKU. Only then do tests read the cards, whose children by index are title, price, one-more badge
 * and x2 badge.
 */
package com.lanvavel.moonlight

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.fragments.alert.FinalizeRegistrationAlertFragment
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.fragments.bank.BankTransactionSuccessFragment
import com.lanvavel.moonlight.services.NeilReleaseService
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.api.MoonlightApi
import com.lanvavel.moonlight.views.layouts.BankProductLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class BankTest : AppTest() {
    private lateinit var home: HomeActivity
    /**
     * Looked up on each use, so the !! throws once the bank is closed.
     */
    private val bank get() = popup(home, BankFragment::class.java)!!

    /** A player signed in at home, the Neil release loaded, then the Bank opened from the header. */
    private fun openBank(registered: Boolean = true, neilRelease: Boolean = false) {
        // Otherwise a player is created with only a first name.
        val session = if (registered) MoonlightApi.instance.login(mapOf("email" to "lea@example.com", "password" to "moonlight")).blockingGet()
        else MoonlightApi.instance.register(mapOf("firstName" to "Mina")).blockingGet()
        // Set before HomeActivity starts so that its requests are signed for this player.
        ApiService.publicKey = session.userSession.publicKey
        ApiService.privateKey = session.userSession.privateKey
        home = start(Intent(app, HomeActivity::class.java).putExtra(Config.SESSION_KEY, session))
        // neilRelease must match the server's setting, or this wait times out.
        waitUntil { NeilReleaseService.isActive.value == neilRelease }
        home.findViewById<View>(R.id.header_bank).performClick()
        waitUntil { product(1).skuDetails != null }
    }

    private fun product(n: Int) = bank.findViewById<BankProductLayout>(listOf(R.id.product1, R.id.product2, R.id.product3, R.id.product4, R.id.product5)[n - 1])

    private fun BankProductLayout.line(i: Int) = (getChildAt(i) as TextView).text.toString()

    private fun BankProductLayout.badge(i: Int) = getChildAt(i).visibility == View.VISIBLE

    @Test
    fun bankShowsTheStoreProducts() {
        openBank()
        assertEquals(listOf("1200 PA", "1600 PA", "3800 PA", "8000 PA", "20000 PA"), (1..5).map { product(it).line(0) })
        // Only four prices are checked, because product 5's price line shows the free-level text,
        // as freeLevelIsCreditedOnce expects.
        assertEquals(listOf("€3.99", "€4.99", "€9.99", "€19.99"), (1..4).map { product(it).line(1) })
    }

    @Test
    fun unpaidAndPendingPurchasesCreditNothing() {
        openBank()
        // purchaseState is still UNSPECIFIED_STATE here, so this click must notify nothing.
        product(2).performClick()
        waitUntil { true }
        assertTrue(server.transactions.isEmpty())
        val pending = Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"refill_ml_pa_aaron_1600\",\"purchaseToken\":\"t\",\"purchaseState\":2}", "")
        (home.supportFragmentManager.findFragmentByTag("BankFragment") as BankFragment).onPurchasesUpdated(pending, product(2).skuDetails)
        // Fed straight to onPurchasesUpdated, the pending purchase reaches the server without
        // being credited.
        waitUntil { server.transactions["GPA.2"] != null }
        assertEquals(false, server.transactions["GPA.2"]!!.optBoolean("credited"))
    }

    @Test
    fun paidPurchaseIsNotifiedConsumedAndThanked() {
        openBank()
        BillingClient.purchaseState = Purchase.PurchaseState.PURCHASED
        product(2).performClick()
        waitUntil { popup(home, BankTransactionSuccessFragment::class.java) != null }
        assertEquals(true, server.transactions.values.single().optBoolean("credited"))
        // Enabled only now, so the release can show up only through a refetch after the popup
        // closes.
        server.neilRelease = true
        popup(home, BankTransactionSuccessFragment::class.java)!!.click(R.id.popup_close)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        waitUntil { NeilReleaseService.isActive.value == true }
    }

    @Test
    fun unregisteredPlayerIsAskedToFinalizeAfterPaying() {
        openBank(registered = false)
        BillingClient.purchaseState = Purchase.PurchaseState.PURCHASED
        product(1).performClick()
        waitUntil { popup(home, FinalizeRegistrationAlertFragment::class.java) != null }
    }

    @Test
    fun purchaseOwnedAtStartIsHandled() {
        BillingClient.purchaseState = Purchase.PurchaseState.PURCHASED
        // A separate client buys refill_ml_pa_aaron_3800 before the bank exists, and opening the
        // bank must still notify it.
        BillingClient.newBuilder(app).setListener { _, _ -> }.build()
            .launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(SkuDetails("{\"productId\":\"refill_ml_pa_aaron_3800\"}")).build())
        openBank()
        waitUntil { popup(home, BankTransactionSuccessFragment::class.java) != null }
        assertEquals("refill_ml_pa_aaron_3800", server.transactions.values.single().getString("sku"))
    }

    @Test
    fun freeLevelIsCreditedOnce() {
        openBank()
        waitUntil { product(5).line(1) == "Free: 2400 PA" }
        // No purchase state is set, because the free level is credited without billing.
        product(5).performClick()
        waitUntil { popup(home, BankTransactionSuccessFragment::class.java) != null }
        // Once credited, the card returns to its store price and the server clears the player's
        // flag.
        assertEquals("€49.99", product(5).line(1))
        assertEquals(false, server.users[0].freeLevel)
    }

    @Test
    fun closedBankNoLongerFollowsTheRelease() {
        openBank()
        val closed = product(5)
        bank.click(R.id.popup_close)
        waitUntil { popup(home, BankFragment::class.java) == null }
        // Set after the bank's view is destroyed; the detached card still reports its free level.
        NeilReleaseService.isActive.value = true
        assertTrue(closed.isFreeLevel)
    }

    @Test
    fun birthdayFreeLevelIsCreditedOnce() {
        server.birthdayFreeLevel = true
        server.birthdayOneMore = listOf("en")
        openBank()
        // The birthday free price shows plain freeText, and badge 2 is the one-more offer for
        // language en.
        waitUntil { product(1).line(1) == "Free" && product(1).badge(2) }
        product(1).performClick()
        waitUntil { popup(home, BankTransactionSuccessFragment::class.java) != null }
        // The refreshed birthday state clears the free price.
        waitUntil { product(1).line(1) == "€3.99" }
    }

    @Test
    fun promotionsFollowTheServer() {
        // Products 2 and 3 are 1600 PA and 3800 PA, half of 3200 and 7600, and only those cards
        // get the x2 and one-more badges.
        server.doubledLevels = listOf("3200")
        server.neilRelease = true
        server.neilLevels = listOf(7600)
        server.blackFriday = true
        openBank(neilRelease = true)
        // Promotions may land after openBank returns, so this waits for one of them before
        // checking all.
        waitUntil { product(2).badge(3) }
        assertEquals(listOf(false, true, false, false, false), (1..5).map { product(it).badge(3) })
        assertEquals(listOf(false, false, true, false, false), (1..5).map { product(it).badge(2) })
        listOf(R.id.bank_black_friday_group, R.id.bank_doubled_levels, R.id.bank_neil_release).forEach {
            // All three banners show when the server turns them on.
            assertEquals(View.VISIBLE, bank.findViewById<View>(it).visibility)
        }
        assertNotNull(bank.findViewById<android.widget.ImageView>(R.id.bank_vampire_image).drawable)
    }
}
