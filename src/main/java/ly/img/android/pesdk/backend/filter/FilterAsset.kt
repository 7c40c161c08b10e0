/*
 * Describes a filter by id, with its starting intensity, the neutral point its slider draws from,
 * and whether its intensity can be set.
 */
package ly.img.android.pesdk.backend.filter

import java.io.Serializable

data class FilterAsset(
    val id: String,
    val defaultIntensityValue: Float = 1f,
    val neutralStartPoint: Float = 0f,
    private val intensityConfig: Boolean = false
) : Serializable {
    fun hasIntensityConfig() = intensityConfig

    companion object {
        val NONE = FilterAsset("imgly_filter_none")
    }
}
