/*
 * Holds the application context for code that runs outside an activity, and records which features
 * a product has.
 */
package ly.img.android

import android.content.Context

object PESDK {
    private lateinit var appContext: Context

    fun getAppContext(): Context = appContext

    /**
     * Until this has run, getAppContext throws UninitializedPropertyAccessException.
     */
    internal fun init(context: Context) {
        appContext = context.applicationContext
    }
}

enum class Feature { FILTER }

enum class IMGLYProduct(private vararg val features: Feature) {
    PESDK(Feature.FILTER);

    fun hasFeature(feature: Feature) = feature in features
}
