package ly.img.android

import android.content.Context

/** The SDK's application context, kept when the SDK's first activity starts. */
object PESDK {
    private lateinit var appContext: Context

    @JvmStatic
    fun getAppContext(): Context = appContext

    internal fun init(context: Context) {
        appContext = context.applicationContext
    }
}

enum class Feature { FILTER }

enum class IMGLYProduct(private vararg val features: Feature) {
    PESDK(Feature.FILTER);

    fun hasFeature(feature: Feature) = feature in features
}
