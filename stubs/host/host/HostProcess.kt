// Android's processes, which Robolectric folds into one: a service's code, and every thread that
// code starts, runs under the process name its manifest gives it. The host sets the name while it
// creates, starts and destroys a service; threads started meanwhile inherit it, so that a worker
// thread of a :vpnlib service reads ":vpnlib" from Application.getProcessName(), as on Android.
// Registered in src/test/resources/robolectric.properties.
package host

import android.app.Application
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ConcurrentHashMap

object HostProcess {
    /** The process name of the calling thread; null means the app's main process. */
    val name = InheritableThreadLocal<String?>()

    /** Runs [block] in process [processName], as the threads it starts will. */
    fun <T> runIn(processName: String, block: () -> T): T {
        val previous = name.get()
        name.set(processName)
        try {
            return block()
        } finally {
            name.set(previous)
        }
    }
}

/**
 * A map that keeps one map for each process, for app state that each Android process holds on its
 * own and this JVM would share, such as the loopback proxy logins: each call acts on the calling
 * thread's process's map.
 */
class PerProcessMap<K : Any, V : Any> : ConcurrentHashMap<K, V>() {
    private val maps = ConcurrentHashMap<String, ConcurrentHashMap<K, V>>()
    private val own: ConcurrentHashMap<K, V> get() = maps.getOrPut(HostProcess.name.get().orEmpty()) { ConcurrentHashMap() }

    /**
     * Only get, put and remove use the calling process's map; size, isEmpty, iteration,
     * putIfAbsent and compute act on the inherited map, which these never fill, unlike an ordinary
     * ConcurrentHashMap.
     */
    override fun get(key: K): V? = own[key]

    override fun put(key: K, value: V): V? = own.put(key, value)

    override fun remove(key: K): V? = own.remove(key)
}

@Implements(Application::class)
class HostApplication : ShadowApplication() {
    companion object {
        @JvmStatic
        @Implementation
        fun getProcessName(): String =
            HostProcess.name.get() ?: ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentProcessName")
    }
}
