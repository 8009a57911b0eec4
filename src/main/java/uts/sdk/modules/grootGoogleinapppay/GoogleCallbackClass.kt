/*
 * Adapts two Kotlin lambdas to GoogleCallback. Success passes the order string through, and
 * failure always passes the same fixed error message.
 */
package uts.sdk.modules.grootGoogleinapppay

import io.dcloud.uts.console

import org.opencv.google_pay.GoogleCallback

class GoogleCallbackClass(scb: (String) -> Unit, fcb: (Any) -> Unit): GoogleCallback {
  var successOprFn = scb
  var failOprFn = fcb

  override fun onPurchaseSuccess(res: String) {
    console.log("ok:::", res, " at uni_modules/groot-googleinapppay/utssdk/app-android/index.uts:13")
    successOprFn(res)
  }

  override fun onPurchaseFail() {
    console.log("err", " at uni_modules/groot-googleinapppay/utssdk/app-android/index.uts:17")
    failOprFn("error occurs!!!")
  }
}
