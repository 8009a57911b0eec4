/*
 * Callback pair that reports a purchase's success with a result string, or its failure.
 */
package org.opencv.google_pay

interface GoogleCallback {
    fun onPurchaseSuccess(res: String)

    fun onPurchaseFail()
}
