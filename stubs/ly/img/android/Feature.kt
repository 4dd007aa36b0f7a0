// Stands in for the editor host (not rebuilt): the features that a SettingsList can enable.
package ly.img.android

enum class Feature {
    TEXT, TEXT_DESIGN, STICKER, BRUSH, FRAME, OVERLAY, FOCUS
}
