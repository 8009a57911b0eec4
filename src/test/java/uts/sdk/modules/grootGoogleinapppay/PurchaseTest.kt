/*
 * Runs the plug-in's purchase functions against the stubbed billing client under Robolectric. Each
 * test sets which products exist and how the billing flow answers, then makes one purchase. It
 * then checks the flow parameters captured in flows and the callback messages collected in
 * results.
 */
package uts.sdk.modules.grootGoogleinapppay

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * flowAnswer lives in a companion object and so outlives each test, so its default unpaid
     * answer is kept here for tearDown to restore.
     */
    private val unpaid = BillingClient.flowAnswer
    private val results = mutableListOf<String>()
    private val flows = mutableListOf<BillingFlowParams>()

    @Before
    fun setUp() {
        // Only coins_100 is sold, so any other id finds no product details.
        System.setProperty("billing.products", "coins_100")
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @After
    fun tearDown() {
        System.clearProperty("billing.products")
        // olderPlayStoreBuysThroughSkuDetails sets this; left set, later tests would also see
        // every feature as unsupported.
        System.clearProperty("billing.features")
        BillingClient.flowAnswer = unpaid
    }

    /** Test code alone answers the billing flow as paid, with a purchase in the given state. */
    private fun pay(state: Int = Purchase.PurchaseState.PURCHASED) {
        // Records each flow's parameters and answers OK with a single purchase, order GPA.1 and
        // token token-1.
        BillingClient.flowAnswer = {
            flows += it
            BillingResult(BillingClient.BillingResponseCode.OK) to listOf(Purchase("GPA.1", "token-1", state))
        }
    }

    private fun buy(productId: String) = triggleGoogle_inapp_pay(productId, { results += "ok $it" }, { results += "fail $it" })

    @Test
    fun paidPurchaseIsConsumedAndGivesOrderId() {
        pay()
        buy("coins_100")
        assertEquals("coins_100", flows.single().products.single().product!!.productId)
        assertEquals(listOf("ok GPA.1"), results)
    }

    @Test
    fun unpaidFlowInvokesJsFailCallback() {
        triggleGoogle_inapp_payByJs("coins_100", UTSCallback { results += "ok ${it[0]}" }, UTSCallback { results += "fail ${it[0]}" })
        // Without pay() the flow keeps its default USER_CANCELED answer with no purchases.
        assertEquals(listOf("fail error occurs!!!"), results)
    }

    @Test
    fun unlistedProductFailsWithoutFlow() {
        pay()
        buy("no_such_item")
        // The purchase fails before launchBillingFlow is reached, so no parameters are captured.
        assertTrue(flows.isEmpty())
        assertEquals(listOf("fail error occurs!!!"), results)
    }

    @Test
    fun olderPlayStoreBuysThroughSkuDetails() {
        // An empty list does not contain "fff", so isFeatureSupported answers
        // FEATURE_NOT_SUPPORTED, and the purchase is expected to go through SkuDetails instead.
        System.setProperty("billing.features", "")
        pay()
        buy("coins_100")
        assertEquals("coins_100", flows.single().sku!!.sku)
        assertEquals(listOf("ok GPA.1"), results)
    }

    @Test
    fun pendingPurchaseIsLeftUnconsumed() {
        // A pending purchase still goes through launchBillingFlow once, but neither callback runs.
        pay(Purchase.PurchaseState.PENDING)
        buy("coins_100")
        assertEquals(1, flows.size)
        assertTrue(results.isEmpty()) // consuming it would have reported success
    }
}
