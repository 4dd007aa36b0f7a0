// Stands in for the editor host (not rebuilt): the base of every layer.
package ly.img.android.pesdk.backend.model.state

abstract class AbsLayerSettings
