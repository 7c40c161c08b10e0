package ly.img.android.pesdk.backend.model.state

import java.io.Serializable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/** A model kept by the state holder; its notify calls reach the holder's listeners as events. */
abstract class StateObservable : Serializable {
    @Transient
    internal var stateHandler: StateHandler? = null

    protected fun dispatchEvent(event: String) {
        stateHandler?.dispatchEvent(event)
    }
}

abstract class Settings : StateObservable()

/** The settings models, each made with its defaults on first use; it travels in an Intent. */
open class SettingsList(internal val models: HashMap<Class<*>, StateObservable> = HashMap()) : Serializable {
    operator fun <T : StateObservable> get(type: KClass<T>): T = getModel(type.java)

    protected open fun <T : StateObservable> getModel(type: Class<T>): T =
        synchronized(models) { type.cast(models.getOrPut(type) { type.getDeclaredConstructor().newInstance() }) }
}

/** The models of one activity: the settings list it was started with, and its states. */
class StateHandler(settingsList: SettingsList?) : SettingsList(HashMap(settingsList?.models.orEmpty())) {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    override fun <T : StateObservable> getModel(type: Class<T>): T = super.getModel(type).also { it.stateHandler = this }

    fun <T : StateObservable> getSettingsModel(type: Class<T>) = getModel(type)

    fun <T : StateObservable> getStateModel(type: Class<T>) = getModel(type)

    fun createSettingsListDump() = SettingsList(synchronized(models) { HashMap(models.filterValues { it is Settings }) })

    fun addEventListener(listener: (String) -> Unit) {
        listeners += listener
    }

    internal fun dispatchEvent(event: String) = listeners.forEach { it(event) }
}
