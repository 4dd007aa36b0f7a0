// Stands in for the editor host (not rebuilt): the SDK's entry point, holding its context.
package ly.img.android

import android.content.Context

object IMGLY {
    private lateinit var appContext: Context

    /** Hands in the application context that getAppContext() returns. */
    fun initSDK(context: Context) {
        appContext = context
    }

    fun getAppContext(): Context = appContext
}
