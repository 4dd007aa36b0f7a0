// Stands in for the editor host (not rebuilt): the focus blur. Positions and radii are relative
// to the image, the angle is in degrees.
package ly.img.android.pesdk.backend.model.state

class FocusSettings {
    var focusMode = MODE.NO_FOCUS
    var intensity = 0f
    var focusX = 0.5
    var focusY = 0.5
    var focusInnerRadius = 0.0
    var focusOuterRadius = 0.0
    var focusAngle = 0f

    enum class MODE { NO_FOCUS, RADIAL, MIRRORED, LINEAR, GAUSSIAN }
}
