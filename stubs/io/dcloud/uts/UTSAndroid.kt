// Stand-in for the uni-app runtime, the host that loads this plug-in: what the plug-in calls of it.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    private var uniActivity: Activity? = null

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity() = uniActivity
}

/** A JS function as the host hands it to the plug-in. */
class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
    fun invoke(vararg args: Any?) = function(args)
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}
