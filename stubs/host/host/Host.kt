// The host example: it plays the parts that this machine lacks around the app. Android's part: it
// starts MainActivity under Robolectric from the real manifest and resources, delivers started-service
// intents to service instances as the OS would, and runs the main looper while work is pending.
// Dart's part: it sends method calls through the Flutter engine's messenger and collects every reply
// and event. HostMain runs a script of `<channel> <method> <json arguments>` lines through it.
package host

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.dalvovik.bratvpn.LoopbackProxyAuthenticator
import com.dalvovik.bratvpn.MainActivity
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/** One reply of the platform side: kind is "success", "error" or "notImplemented". */
data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null, val details: Any? = null) {
    override fun toString(): String = when (kind) {
        "success" -> "success: ${render(value)}"
        "error" -> "error: $code ${render(message)} ${render(details)}"
        else -> kind
    }
}

/** One message that the platform side sent to Dart on an event channel. */
data class Event(val channel: String, val kind: String, val value: Any?) {
    override fun toString(): String = "event ${channel.removePrefix(CHANNEL_PREFIX)} $kind: ${render(value)}"
}

const val CHANNEL_PREFIX = "com.dalvovik.vpn/"

/**
 * [onEvent] is told of every event; [onLateReply] of a reply that comes after its call stopped
 * waiting, as a start does once the user has answered the consent dialog that it opened.
 */
class Host(private val onLateReply: (String, Reply) -> Unit = { _, _ -> }, private val onEvent: (Event) -> Unit = {}) {
    init {
        // Android gives each process a pid with a /proc entry, Robolectric gives 0: the process
        // tokens that the native tunnel authorization binds read this JVM's own.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        // What the OS gives an app before it starts: the install-time permissions that its manifest
        // asks for, a boot count and the app's ANDROID_ID (64 random bits in hex).
        val app = RuntimeEnvironment.getApplication()
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        // Only INTERNET and ACCESS_NETWORK_STATE are granted, whereas Android grants at install
        // every normal-protection permission that the manifest asks for.
        shadowOf(app).grantPermissions(*requested.filter { it in INSTALL_TIME_PERMISSIONS }.toTypedArray())
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // A fresh value is drawn on every run, whereas a device keeps the same ANDROID_ID for the
        // app across launches.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        // Each Android process has its own LoopbackProxyAuthenticator: a login that one sets or
        // clears leaves the others' alone.
        ReflectionHelpers.setField(LoopbackProxyAuthenticator.instance, "credentials", PerProcessMap<Any, Any>())
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val events = CopyOnWriteArrayList<Event>()
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private val listening = HashSet<String>()
    private var startId = 0

    private val executor get() = activity.flutterEngine!!.dartExecutor

    /**
     * Sends one call as Dart would and runs Android's part until it is answered, the app opens a
     * dialog for a result (the VPN consent dialog: the call is answered once the user has), or the
     * time is up.
     */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = DEFAULT_TIMEOUT_MS): Reply? {
        val name = channelName(channel)
        listenTo(name)
        var reply: Reply? = null
        var answered = false
        var waiting = true
        val dialog = shadowOf(activity).peekNextStartedActivityForResult()
        executor.handleMessageFromDart(name, MethodCall(method, arguments)) { raw ->
            reply = toReply(raw)
            answered = true
            if (!waiting) onLateReply("$channel $method", reply!!)
        }
        runUntil(timeoutMs) { answered || shadowOf(activity).peekNextStartedActivityForResult().let { it != null && it !== dialog } }
        waiting = false
        return reply
    }

    /** Runs Android's part until the condition holds or the time is up; returns the condition. */
    fun runUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        var last = System.nanoTime()
        while (true) {
            deliverServiceIntents()
            val now = System.nanoTime()
            // Unlike Android, whose main looper runs on its own, this looper moves only inside
            // this loop, by the wall-clock time since the previous pass. Work posted between calls
            // waits until the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            deliverServiceIntents()
            if (condition()) return true
            if (now > deadline) return false
            Thread.sleep(5)
        }
    }

    /** Runs Android's part for a while. */
    fun runFor(ms: Long) {
        runUntil(ms) { false }
    }

    fun awaitEvent(timeoutMs: Long = DEFAULT_TIMEOUT_MS, predicate: (Event) -> Boolean): Event? {
        var found: Event? = null
        runUntil(timeoutMs) {
            found = events.firstOrNull(predicate)
            found != null
        }
        return found
    }

    /** Finishes the activity as Android would, and destroys the services still running. */
    fun finish() {
        controller.pause().stop().destroy()
        // Android leaves started services running after an activity is destroyed; here each one is
        // destroyed as well, under its own process name, and a failing destroy is ignored.
        services.forEach { (cls, service) -> runCatching { inProcessOf(ComponentName(service.get(), cls)) { service.destroy() } } }
        services.clear()
    }

    /** The user answers the VPN consent dialog that the app opened last; the OS records a grant. */
    fun answerConsent(granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The user takes the VPN away (another VPN app, or Settings): the OS calls onRevoke on each running VpnService. */
    fun revokeVpn() = services.forEach { (cls, service) ->
        (service.get() as? VpnService)?.let { inProcessOf(ComponentName(it, cls)) { it.onRevoke() } }
    }

    /** The user taps the Disconnect action of the app's running tunnel notification; false when no notification shows one. */
    fun disconnect(): Boolean {
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        val action = notifications.flatMap { it.actions.orEmpty().asList() }.lastOrNull { it.title == "Disconnect" } ?: return false
        // The OS fires its PendingIntent; the service intent is delivered as any other.
        action.actionIntent.send()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    fun deliverServiceIntents() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val component = intent.component ?: continue
            val cls = Class.forName(component.className) as Class<out Service>
            inProcessOf(component) {
                val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
                // One startId counter serves every service, where Android counts start ids per
                // service; the flags are always 0.
                controller.withIntent(intent).startCommand(0, ++startId)
                if (shadowOf(controller.get()).isStoppedBySelf) {
                    services.remove(cls)?.destroy()
                }
            }
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            val component = intent.component ?: continue
            inProcessOf(component) { services.remove(Class.forName(component.className))?.destroy() }
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            inProcessOf(ComponentName(it.value.get(), it.key)) { services.remove(it.key)?.destroy() }
        }
        listProcesses()
    }

    /** Runs [block] under the process name that the manifest gives [component], as the OS would. */
    private fun inProcessOf(component: ComponentName, block: () -> Unit) {
        listProcesses(component)
        HostProcess.runIn(processOf(component), block)
    }

    private fun processOf(component: ComponentName) = RuntimeEnvironment.getApplication().packageManager.getServiceInfo(component, 0).processName

    /** What ActivityManager lists, as on Android: the app's own process and those of its running services. */
    private fun listProcesses(vararg starting: ComponentName) {
        val app = RuntimeEnvironment.getApplication()
        val names = listOf(app.packageName) + (services.keys.map { ComponentName(app, it) } + starting).map(::processOf)
        // Every listed process gets this JVM's own pid, unlike Android, where each process has a
        // pid of its own.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            names.distinct().map { ActivityManager.RunningAppProcessInfo(it, Process.myPid(), null).apply { uid = app.applicationInfo.uid } },
        )
    }

    private fun listenTo(name: String) {
        if (!listening.add(name)) return
        executor.setDartMessageHandler(name) { message, reply ->
            val list = message as? List<*>
            val event = Event(name, list?.getOrNull(0)?.toString() ?: "message", if (list != null && list.size == 2) list[1] else list?.drop(1) ?: message)
            events += event
            onEvent(event)
            reply.reply(null)
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 30_000L

        /** Normal-protection permissions, which Android grants at install. */
        private val INSTALL_TIME_PERMISSIONS = setOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

        fun channelName(channel: String) = if ('/' in channel) channel else CHANNEL_PREFIX + channel

        private fun toReply(raw: Any?): Reply {
            // No handler on the channel: Dart sees a missing plugin, as for notImplemented.
            val list = raw as? List<*> ?: return Reply("notImplemented")
            return when (list[0]) {
                "success" -> Reply("success", list[1])
                "error" -> Reply("error", code = list[1] as String?, message = list[2] as String?, details = list[3])
                else -> Reply("notImplemented")
            }
        }
    }
}

/** Turns JSON text into the values that Flutter's standard codec hands the platform side. */
fun fromJson(text: String?): Any? {
    val trimmed = text?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    return fromJsonValue(JSONArray("[$trimmed]").get(0))
}

private fun fromJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = fromJsonValue(value.get(it)) } }
    is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list += fromJsonValue(value.get(i)) }
    is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
    else -> value
}

/** A readable form of a reply or event value. */
fun render(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${render(it.key.toString())}: ${render(it.value)}" }
    is List<*> -> value.joinToString(", ", "[", "]") { render(it) }
    is ByteArray -> "bytes[${value.size}] " + value.joinToString("") { "%02x".format(it) }
    else -> value.toString()
}

/** A loopback TCP echo server (the remote end for api_tcp); returns its port. */
fun startEchoServer(): Int {
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    daemon {
        while (true) {
            val socket = server.accept()
            daemon { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
        }
    }
    return server.localPort
}

/** Dart's side of an api_tcp connection: connects to the returned port and writes the token first. */
fun bridgeClient(opened: Map<*, *>): Socket = Socket(InetAddress.getLoopbackAddress(), opened["port"] as Int).apply {
    soTimeout = 5_000
    getOutputStream().write(opened["token"] as ByteArray)
}

/** Writes [text] and reads as many bytes back; null once the other side has closed the socket. */
fun Socket.exchange(text: String): String? = try {
    getOutputStream().write(text.toByteArray())
    val received = ByteArray(text.toByteArray().size)
    var count = 0
    while (count < received.size) {
        val read = getInputStream().read(received, count, received.size - count)
        if (read < 0) break
        count += read
    }
    if (count < received.size) null else String(received)
} catch (reset: SocketException) {
    null
}

private fun daemon(block: () -> Unit) = Thread(block).apply { isDaemon = true }.start()
