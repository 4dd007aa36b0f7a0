// Stands in for the editor host (not rebuilt): the layers, bottom first.
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.locks.ReentrantReadWriteLock

class LayerListSettings {
    val layerLock = ReentrantReadWriteLock()

    val layerSettingsList = ArrayList<AbsLayerSettings>()

    fun acquireLayerReadLock() = layerLock.readLock().lock()

    fun releaseLayerReadLock() = layerLock.readLock().unlock()
}
