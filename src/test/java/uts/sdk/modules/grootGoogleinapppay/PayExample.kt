package uts.sdk.modules.grootGoogleinapppay

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The host's part, not a test: a JS page buys each product id that -Dbuy lists. */
@RunWith(RobolectricTestRunner::class)
class PayExample {
    @Test
    fun buy() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        for (id in System.getProperty("buy", "").split(",")) {
            triggleGoogle_inapp_payByJs(id, UTSCallback { println("$id: paid, order ${it[0]}") },
                UTSCallback { println("$id: ${it[0]}") })
        }
    }
}
