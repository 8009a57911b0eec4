/*
 * Exposes the in-app purchase to the script layer. Each call builds a new callback adapter and a
 * new GoogleClient on the current activity, then starts the order.
 */
package uts.sdk.modules.grootGoogleinapppay

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

import org.opencv.google_pay.GoogleClient

fun triggleGoogle_inapp_pay(productId: String, successFn: (String) -> Unit, failFn: (Any) -> Unit):Unit {
  try{
    val gcc = GoogleCallbackClass(successFn, failFn)
    // If no activity is available, the !! throws. The catch below only logs it, so neither
    // callback runs.
    val client = GoogleClient(UTSAndroid.getUniActivity()!!, gcc)
    console.log(123, " at uni_modules/groot-googleinapppay/utssdk/app-android/index.uts:28")
    client.createOrder(productId)
  }catch(e:Throwable){
    console.log("错误:::", e, " at uni_modules/groot-googleinapppay/utssdk/app-android/index.uts:31")
  }
}

/**
 * Script-facing variant that wraps each UTSCallback in a lambda and delegates.
 */
fun triggleGoogle_inapp_payByJs(productId: String, successFn: UTSCallback, failFn: UTSCallback):Unit {
  triggleGoogle_inapp_pay(productId, { res ->
    successFn.invoke(res)
  }, { err ->
    failFn.invoke(err)
  })
}
