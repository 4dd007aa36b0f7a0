// Stands in for the editor host (not rebuilt): the editor state, one settings object per class.
package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass
import ly.img.android.Feature

class SettingsList(vararg features: Feature) {
    private val features = features.toSet()
    private val settings = HashMap<KClass<*>, Any>()

    var saveUriPermissions = false

    /** The settings of the given class, made on first use. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(settingsClass: KClass<T>): T =
        settings.getOrPut(settingsClass) { settingsClass.java.getDeclaredConstructor().newInstance() } as T

    /** Whether the caller enabled the feature. */
    fun hasFeature(feature: Feature) = feature in features
}
