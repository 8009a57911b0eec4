// Stand-in for Google Play Billing: there is no Play Store here. Setup answers OK, lookups find the
// products that the system property billing.products lists, and the billing flow answers unpaid.
// Each parameter class is its own builder.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val unconsumed = HashSet<String>()

    /**
     * Answers OK at once on the calling thread; the real client first connects to the Play service
     * and reports the outcome asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(BillingResult(OK))

    /** OK, unless billing.features is set: then only for the features it lists. */
    fun isFeatureSupported(feature: String): BillingResult {
        val features = System.getProperty("billing.features") ?: return BillingResult(OK)
        return BillingResult(if (feature in features.split(",")) OK else FEATURE_NOT_SUPPORTED)
    }

    /**
     * Answers on the calling thread and ignores the product type, as does querySkuDetailsAsync;
     * the real client queries the Play Store asynchronously.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(BillingResult(OK), params.products.filter { sold(it.id) }.map { ProductDetails(it.id) })

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResult(OK), params.skus.filter(::sold).map(::SkuDetails))

    private fun sold(productId: String) = productId in System.getProperty("billing.products", "").split(",")

    /**
     * Ignores the activity and calls the purchases listener before returning; the real client only
     * opens the Play purchase screen here and reports the purchase later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val (result, purchases) = flowAnswer(params)
        purchases?.forEach { unconsumed.add(it.purchaseToken) }
        listener.onPurchasesUpdated(result, purchases)
        return BillingResult(OK)
    }

    /**
     * Answers on the calling thread and knows only tokens handed out by this client's own flow.
     */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) =
        listener.onConsumeResponse(BillingResult(if (unconsumed.remove(params.token)) OK else ITEM_NOT_OWNED), params.token)

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    object FeatureType { const val PRODUCT_DETAILS = "fff" }

    object ProductType { const val INAPP = "inapp" }

    object SkuType { const val INAPP = "inapp" }

    companion object {
        fun newBuilder(context: Context) = Builder()

        /** What the billing flow answers: unpaid, with no purchases. Only test code replaces it. */
        var flowAnswer: (BillingFlowParams) -> Pair<BillingResult, List<Purchase>?> = { BillingResult(USER_CANCELED) to null }
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }

fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, list: List<ProductDetails>) }

fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) }

fun interface ConsumeResponseListener { fun onConsumeResponse(result: BillingResult, purchaseToken: String) }

class ProductDetails(val productId: String)

class SkuDetails(val sku: String)

class Purchase(val orderId: String, val purchaseToken: String, val purchaseState: Int) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class QueryProductDetailsParams {
    var products = listOf<Product>()
    fun setProductList(productList: List<Product>) = apply { products = productList }
    fun build() = this
    class Product {
        var id = ""
        fun setProductId(productId: String) = apply { id = productId }
        fun setProductType(productType: String) = this
        fun build() = this
        companion object { fun newBuilder() = Product() }
    }
    companion object { fun newBuilder() = QueryProductDetailsParams() }
}

class SkuDetailsParams {
    var skus = listOf<String>()
    fun setSkusList(skusList: List<String>) = apply { skus = skusList }
    fun setType(skuType: String) = this
    fun build() = this
    companion object { fun newBuilder() = SkuDetailsParams() }
}

class BillingFlowParams {
    var products = listOf<ProductDetailsParams>()
    var sku: SkuDetails? = null
    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { products = list }
    fun setSkuDetails(skuDetails: SkuDetails) = apply { sku = skuDetails }
    fun build() = this
    class ProductDetailsParams {
        var product: ProductDetails? = null
        fun setProductDetails(productDetails: ProductDetails) = apply { product = productDetails }
        fun build() = this
        companion object { fun newBuilder() = ProductDetailsParams() }
    }
    companion object { fun newBuilder() = BillingFlowParams() }
}

class ConsumeParams {
    var token = ""
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build() = this
    companion object { fun newBuilder() = ConsumeParams() }
}
