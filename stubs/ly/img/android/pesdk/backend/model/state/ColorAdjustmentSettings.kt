// Stands in for the editor host (not rebuilt): the colour adjustments.
package ly.img.android.pesdk.backend.model.state

class ColorAdjustmentSettings {
    var clarity = 0f
    var contrast = 0f
    var exposure = 0f
    var saturation = 0f
    var brightness = 0f
    var gamma = 1f
    var temperature = 0f
    var shadow = 0f
    var highlight = 0f
    var blacks = 0f
    var whites = 0f
    var sharpness = 0f

    fun hasNonDefaults() = gamma != 1f || listOf(
        clarity, contrast, exposure, saturation, brightness, temperature, shadow, highlight, blacks, whites, sharpness
    ).any { it != 0f }
}
