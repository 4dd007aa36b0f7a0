// Stands in for the editor host (not rebuilt): a layer entry for settings kept in the SettingsList.
package ly.img.android.pesdk.backend.model.state

import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

class AbsStaticLayerReferance(private val settingsClass: KClass<out AbsLayerSettings>) : AbsLayerSettings() {
    fun getStatic(settingsList: SettingsList): AbsLayerSettings = settingsList[settingsClass]
}
