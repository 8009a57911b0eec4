/*
 * Runs one in-app purchase through the Play Billing library. createOrder connects to the billing
 * service, and launchBillingFlow looks the product up with the product-details API, or with the
 * SKU-details API where that feature is not supported, then opens the purchase screen. The outcome
 * comes back to the listener attached when the client was built, which passes each purchase to
 * handlePurchase to be consumed. Success reports the order id to the GoogleCallback, and each
 * failure stage calls onPurchaseFail.
 */
package org.opencv.google_pay

import android.app.Activity
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetailsParams

class GoogleClient(private val context: Activity, private val googleCallback: GoogleCallback) {

    /**
     * setupBillingClient runs during this initializer, so every purchase update from flows
     * launched by this client reaches its listener. Pending purchases are allowed, and they later
     * arrive there in a non-PURCHASED state.
     */
    private val mBillingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(setupBillingClient())
        .enablePendingPurchases()
        .build()


    /**
     * Consumes a completed purchase so the same INAPP product can be bought again. Success is
     * reported only after the consume call returns OK; any other consume result calls neither
     * callback method.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.i("cjl", "handlePurchase: ");
        // A pending or unspecified purchase returns here without being consumed and without any
        // callback.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.i("cjl", "handlePurchase: not purchased, state " + purchase.purchaseState);
            return
        }
        val consumeParams: ConsumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        mBillingClient.consumeAsync(consumeParams) { billingResult, _ ->
            Log.i("cjl", "consumeAsync: " + billingResult.responseCode);
            if (billingResult.responseCode == BillingResponseCode.OK) {
                Log.i("cjl", "consumeAsync: success");
                googleCallback.onPurchaseSuccess(purchase.orderId)
            }
        };

    }

    /**
     * Any code other than OK, such as a user cancel, calls onPurchaseFail once. An OK result with
     * a null list is treated the same way.
     */
    private fun setupBillingClient(): PurchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.i("cjl", "PurchasesUpdatedListener: " + billingResult.responseCode);
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            Log.i("cjl", "PurchasesUpdatedListener: OK");
            // Every purchase in the update is handled on its own, so one update can produce
            // several success callbacks.
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else {
            googleCallback.onPurchaseFail()
        }
    }

    /**
     * Connecting is asynchronous, so the product lookup runs only after setup reports OK. The
     * product id is carried into the listener by closure.
     */
    fun createOrder(productId: String) {
        Log.i("cjl", "createOrder: " + productId);
        mBillingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Log.i("cjl", "onBillingSetupFinished--OK");
                        launchBillingFlow(productId)

                    } else {
                        Log.i("cjl", "onBillingSetupFinished--Fail");
                        googleCallback.onPurchaseFail()
                    }
                }

                // A dropped service connection is reported as a failure. No reconnection is
                // attempted here.
                override fun onBillingServiceDisconnected() {
                    Log.i("cjl", "onBillingServiceDisconnected");
                    googleCallback.onPurchaseFail()
                }
            })
    }

    private fun launchBillingFlow(productId: String) {
        // The support check decides which lookup API is used. A response code other than OK or
        // FEATURE_NOT_SUPPORTED takes neither branch and calls no callback.
        val billingResult: BillingResult = mBillingClient.isFeatureSupported(FeatureType.PRODUCT_DETAILS)

        if (billingResult.responseCode == BillingResponseCode.OK) {
            Log.i("cjl", "FEATURE_SUPPORTED: ");
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(ProductType.INAPP)
                    .build()
            )

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)

            // Only whether the list is empty decides the branch, and the lookup's own result code
            // is not read. Only one id was requested, so entry 0 is that product.
            mBillingClient.queryProductDetailsAsync(params.build()) { _: BillingResult, productDetailsList: List<ProductDetails> ->
                if (productDetailsList.isNotEmpty()) {
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList[0]).build()
                            )
                        )
                        .build()
                    Log.i("cjl", "111: launchBillingFlow")
                    // This call only opens the Play purchase screen. The purchase result arrives
                    // later through the listener built in setupBillingClient.
                    mBillingClient.launchBillingFlow(context, billingFlowParams)
                } else {
                    Log.i("cjl", "111: launchBillingFlow fail");
                    googleCallback.onPurchaseFail()
                }
            }
        }
        else if (billingResult.responseCode == BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            Log.i("cjl", "FEATURE_NOT_SUPPORTED: ");
            val skuList = ArrayList<String>()
            skuList.add(productId)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(SkuType.INAPP)
            mBillingClient.querySkuDetailsAsync(
                params.build()
            ) { _, skuDetailsList ->
                if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    val skuDetails = skuDetailsList[0]
                    val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                    Log.i("cjl", "333: launchBillingFlow")
                    mBillingClient.launchBillingFlow(context, billingFlowParams)
                } else {
                    Log.i("cjl", "333: launchBillingFlow fail");
                    googleCallback.onPurchaseFail()
                }
            }

        }
    }
}
