/*
 * Bridges a Flutter method channel and event channel to the Play in-app update API for one host
 * activity. A successful checkForUpdate stores its AppUpdateInfo in pendingUpdateInfo.
 * startUpdateFlow uses that info once to launch a flow, and handleActivityResult answers the saved
 * flowCallback when the flow returns. Install progress from the registered listener and flow
 * outcomes are pushed to the event sink on the main thread, and the last status is cached for late
 * listeners. The chosen flow type is persisted in shared preferences so handleResume can relaunch
 * an interrupted immediate flow or report a finished download.
 */
package app.tunnel

import android.app.Activity
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The flow callback is only answered through handleActivityResult, failActiveFlow or dispose, so
 * activity results, resumes and teardown must be forwarded to the public methods for pending Dart
 * calls to complete.
 */
internal class AppUpdateChannelHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private val methodChannel = MethodChannel(messenger, METHOD_CHANNEL)
    private val eventChannel = EventChannel(messenger, EVENT_CHANNEL)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The first access happens inside init's runCatching. If creation throws there, the error is
     * only logged, and Kotlin's lazy retries the initializer on the next access.
     */
    private val appUpdateManager by lazy { AppUpdateManagerFactory.create(activity.applicationContext) }
    private val preferences: SharedPreferences by lazy {
        activity.applicationContext.getSharedPreferences(PREFERENCES_FILE, Activity.MODE_PRIVATE)
    }
    /**
     * Read at most once per handler. Any failure while reading falls back to two nulls, so
     * playInstalled then depends on isPlayStore(null).
     */
    private val installSourcePackages: InstallSourcePackages by lazy(::readInstallSource)
    /**
     * Gates both checkForUpdate, which reports an error, and handleResume, which returns silently.
     */
    private val playInstalled: Boolean by lazy { isPlayStore(installSourcePackages.installing) }
    // Derived from whether the device reports the leanback (TV) feature.
    private val inAppUpdateSupported: Boolean by lazy {
        // A failing feature query is treated as false before it reaches invert.
        invert(
            runCatching { activity.packageManager.hasSystemFeature("android.software.leanback") }
                .getOrDefault(false)
        )
    }
    /**
     * A single named instance is kept so the exact object registered in init can be unregistered
     * in dispose.
     */
    private val installStateListener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(state: InstallState) {
            onInstallStateChanged(state)
        }
    }
    /**
     * Null whenever Dart is not listening. Statuses are still cached in latestStatus in that case.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Replayed to each new listener. It is reset to null when a flow starts, so a status from an
     * earlier flow is not replayed.
     */
    private var latestStatus: Map<String, Any?>? = null
    /**
     * Single use: set by a successful check or a resume, and cleared as soon as a flow is
     * launched.
     */
    private var pendingUpdateInfo: AppUpdateInfo? = null
    /**
     * The pending startUpdateFlow result. At most one exists at a time, and it must be answered
     * exactly once.
     */
    private var flowCallback: MethodChannel.Result? = null

    // Set while a relaunched immediate flow is waiting for its activity result.
    private var flowActive = false

    /**
     * Shared shape for install-state events, flow-outcome events and resume download events. For
     * example, a canceled flow with no callback emits installStatus "canceled" with 0, 0, 0.
     */
    private fun statusMap(
        installStatus: String?,
        bytesDownloaded: Long,
        totalBytes: Long,
        installErrorCode: Int
    ): Map<String, Any?> =
        mapOf(
            "installStatus" to installStatus,
            "bytesDownloaded" to bytesDownloaded,
            "totalBytesToDownload" to totalBytes,
            "installErrorCode" to installErrorCode
        )

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // Because the listener is registered at construction, install events can arrive before
        // Dart listens. They are kept in latestStatus. A registration failure is only logged, and
        // method calls are still served.
        runCatching { appUpdateManager.registerListener(installStateListener) }
            .onFailure { error ->
                NativeLogger.warn(
                    TAG,
                    "Install listener unavailable: ${error.javaClass.simpleName}"
                )
            }
    }

    // Releases the listener and channels and fails any pending flow call.
    fun dispose() {
        runCatching { appUpdateManager.unregisterListener(installStateListener) }
            .onFailure {
                NativeLogger.debug(TAG, "Install listener already released")
            }
        // Drops status posts queued by emitStatus so publishStatus cannot run after teardown.
        mainHandler.removeCallbacksAndMessages(null)
        flowActive = false
        eventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        // Fails the waiting caller so the Dart future does not stay pending after the activity is
        // gone.
        flowCallback?.error(
            FlowErrorCode,
            "Activity destroyed before the update flow returned",
            null
        )
        flowCallback = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // Lets a subscriber that attaches after an event still see the most recent status.
        latestStatus?.let { events?.success(it) }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // getInstallSource is answered synchronously from the cached install source. Every other
        // known method answers through its own path.
        when (call.method) {
            "checkForUpdate" -> checkForUpdate(result)
            "startUpdateFlow" -> startUpdateFlow(call.argument<String>("type"), result)
            "completeUpdate" -> completeUpdate(result)
            "getInstallSource" -> result.success(installSourceMap)
            else -> result.notImplemented()
        }
    }

    private fun checkForUpdate(result: MethodChannel.Result) {
        // The order matters: when both conditions hold, the not-Play reason wins. The reason
        // string is sent as the error details, and the message as the error message.
        val unavailable = when {
            !playInstalled -> NotPlayInstalledReason to NotPlayInstalledMessage
            !inAppUpdateSupported -> UnsupportedDeviceReason to UnsupportedDeviceMessage
            else -> null
        }
        if (unavailable != null) {
            NativeLogger.info(TAG, "check: skipped, ${unavailable.first}")
            result.error(
                UnsupportedCode,
                unavailable.second,
                unavailable.first
            )
            return
        }

        // The getter can throw synchronously. That case is reported like an asynchronous task
        // failure, and the early return keeps the result from being answered twice.
        val task = runCatching { appUpdateManager.appUpdateInfo }.getOrElse { error ->
            reportCheckError(result, error)
            return
        }
        // Only one of the two listeners fires for a task, so the result is answered once.
        task.addOnSuccessListener { info -> onCheckSuccess(result, info) }
        task.addOnFailureListener { error -> onCheckFailure(result, error) }
    }

    private fun startUpdateFlow(type: String?, result: MethodChannel.Result) {
        val flowType = parseUpdateType(type)
        val info = pendingUpdateInfo
        // Checked in order. A null or unparsable type is rejected before the busy check, and the
        // busy check comes before the info check. For example, a second call while a flow is
        // pending gets BUSY and leaves pendingUpdateInfo untouched.
        val rejection = when {
            type == null || flowType == null ->
                FlowErrorCode to "Unknown update flow type"

            flowCallback != null || flowActive ->
                BusyErrorCode to "An update flow is already in progress"

            info == null ->
                NoInfoErrorCode to "Call checkForUpdate before starting a flow"

            else -> null
        }
        if (rejection != null) {
            result.error(rejection.first, rejection.second, null)
            return
        }
        // The info is consumed before the launch, so another flow needs a fresh checkForUpdate
        // even if this launch fails.
        pendingUpdateInfo = null
        // Stored before launching so handleActivityResult can find the callback when the result
        // returns.
        flowCallback = result
        NativeLogger.info(TAG, "flow: starting type=$type")
        // The rejection branch has already covered every null case, so these checks only narrow
        // the types.
        val started = startFlow(
            checkNotNull(info),
            checkNotNull(type),
            checkNotNull(flowType)
        )
        if (!started) failActiveFlow("Play could not start the update flow")
    }

    /**
     * Clears the persisted type so handleResume will not relaunch a flow that failed to start. The
     * callback part does nothing when no caller is waiting.
     */
    private fun failActiveFlow(message: String) {
        clearFlowType()
        val callback = flowCallback ?: return
        flowCallback = null
        callback.error(FlowErrorCode, message, null)
    }

    private fun startFlow(
        info: AppUpdateInfo,
        type: String,
        typeValue: Int
    ): Boolean {
        // Saved before the launch so that, if the activity is interrupted mid-flow, handleResume
        // can still find the type.
        saveFlowType(type)
        latestStatus = null
        // Returns false if the launch throws. Otherwise it returns the Boolean that
        // startUpdateFlowForResult reports.
        return runCatching {
            appUpdateManager.startUpdateFlowForResult(
                info,
                activity,
                AppUpdateOptions.newBuilder(typeValue).build(),
                UpdateRequestCode
            )
        }.onFailure { error ->
            NativeLogger.error(TAG, "flow: launch failed ${error.javaClass.simpleName}")
        }.getOrDefault(false)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Returns false for other request codes so the caller can route those results elsewhere.
        if (requestCode != UpdateRequestCode) return false

        flowActive = false
        val flowResult = toFlowResult(resultCode)
        NativeLogger.info(TAG, "flow: result=${flowResult.resultValue}")
        // Only an accepted flow keeps the saved type, because the update may still be downloading
        // or installing.
        if (flowResult != FlowResult.ACCEPTED) clearFlowType()
        val callback = flowCallback
        flowCallback = null
        // A waiting caller receives the raw resultValue. Without a caller, as for a resumed
        // immediate flow, non-accepted outcomes become an event. An accepted outcome emits
        // nothing, and progress then comes from the install listener.
        when {
            callback != null -> callback.success(flowResult.resultValue)
            flowResult != FlowResult.ACCEPTED -> emitStatus(resultValueMap(flowResult))
        }
        return true
    }

    private fun resultValueMap(result: FlowResult): Map<String, Any?> {
        // Every result other than CANCELED maps to "failed". handleActivityResult never passes
        // ACCEPTED here.
        val status = if (result == FlowResult.CANCELED) "canceled" else "failed"
        return statusMap(status, 0L, 0L, 0)
    }

    private fun onInstallStateChanged(state: InstallState) {
        val installStatus = state.installStatus()
        // A terminal install status clears the saved type so handleResume will not relaunch the
        // flow.
        if (isTerminalInstallStatus(installStatus)) clearFlowType()
        // The listener may run off the main thread, and emitStatus handles that.
        emitStatus(
            statusMap(
                installStatusName(installStatus),
                state.bytesDownloaded(),
                state.totalBytesToDownload(),
                state.installErrorCode()
            )
        )
    }

    private fun onCheckSuccess(result: MethodChannel.Result, info: AppUpdateInfo) {
        // The info is stored even when no update exists, so startUpdateFlow is allowed after any
        // successful check.
        pendingUpdateInfo = info
        NativeLogger.info(TAG, "check: ${describeInfo(info)}")
        // With no update available, any saved flow type is stale and is removed.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) clearFlowType()
        result.success(buildUpdateInfoMap(info))
    }

    private fun onCheckFailure(result: MethodChannel.Result, error: Exception) {
        reportCheckError(result, error)
    }

    // Install errors that mean in-app updates are unavailable are reported as
    // unsupported; anything else is a plain check failure.
    private fun reportCheckError(result: MethodChannel.Result, error: Throwable) {
        // Only errors of type InstallException carry a code; any other throwable is a plain check failure.
        val installError = error as? InstallException
        // A null reason means errorName does not treat this code as unsupported, so the error
        // falls through to a plain check failure.
        val reason = installError?.let { errorName(it.errorCode) }
        if (reason != null) {
            NativeLogger.info(TAG, "check: unsupported reason=$reason")
            result.error(UnsupportedCode, "In-app updates are unavailable", reason)
            return
        }
        // The detail is the class name plus the code when one exists, for example
        // "InstallException code=<n>". It becomes both the log text and the error message.
        val detail = buildString {
            append(error.javaClass.simpleName)
            if (installError != null) {
                append(" code=")
                append(installError.errorCode)
            }
        }
        NativeLogger.warn(TAG, "check: failed $detail")
        result.error(CheckErrorCode, detail, null)
    }

    private fun emitStatus(status: Map<String, Any?>) {
        // Flutter event sinks must be used on the main thread, while install and task callbacks
        // may arrive on other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            publishStatus(status)
        } else {
            mainHandler.post { publishStatus(status) }
        }
    }

    private fun publishStatus(status: Map<String, Any?>) {
        // Cached even without a sink so the next onListen can replay it.
        latestStatus = status
        eventSink?.success(status)
    }

    // Re-checks update state so an interrupted flow can be resumed or reported.
    fun handleResume() {
        // Unlike checkForUpdate, this returns silently because no Dart caller is waiting.
        if (!canCheckForUpdates()) return
        val task = runCatching { appUpdateManager.appUpdateInfo }.getOrElse { error ->
            NativeLogger.debug(TAG, "resume: check unavailable ${error.javaClass.simpleName}")
            return
        }
        task.addOnSuccessListener { info -> resumeWithInfo(info) }
        task.addOnFailureListener { error -> onResumeCheckFailed(error) }
    }

    private fun canCheckForUpdates(): Boolean = playInstalled && inAppUpdateSupported

    private fun resumeWithInfo(info: AppUpdateInfo) {
        // Failures are only logged because nothing waits on the resume check.
        runCatching { handleResumeState(info) }
            .onFailure { error ->
                NativeLogger.debug(
                    TAG,
                    "resume: handling failed ${error.javaClass.simpleName}"
                )
            }
    }

    private fun onResumeCheckFailed(error: Exception) {
        NativeLogger.debug(TAG, "resume: check failed ${error.javaClass.simpleName}")
    }

    private fun handleResumeState(info: AppUpdateInfo) {
        // loadFlowType only returns values that parseUpdateType accepts. An unrecognised stored
        // string therefore gives a null flowType, and resumeAction decides with that.
        val flowType = parseUpdateType(loadFlowType())
        when (resumeAction(info.updateAvailability(), info.installStatus(), flowType)) {
            UpdateResumeAction.RESUME_IMMEDIATE -> resumeImmediateFlow(info)
            UpdateResumeAction.EMIT_DOWNLOADED -> emitStatus(buildDownloadStatus(info))
            UpdateResumeAction.NONE -> Unit
        }
    }

    private fun resumeImmediateFlow(info: AppUpdateInfo) {
        // Never relaunches while a flow is already waiting for its result.
        if (flowCallback != null || flowActive) return
        // Set and then cleared around the launch, so no info is left over for startUpdateFlow
        // afterwards.
        pendingUpdateInfo = info
        NativeLogger.info(TAG, "resume: relaunching immediate flow")
        val started = startFlow(
            info,
            "immediate",
            AppUpdateType.IMMEDIATE
        )
        pendingUpdateInfo = null
        // Set only when the launch started. It is cleared later by handleActivityResult or
        // dispose.
        flowActive = started
        // Clears the saved type so later resumes do not keep retrying a launch that failed.
        if (!started) clearFlowType()
    }

    private fun buildDownloadStatus(info: AppUpdateInfo): Map<String, Any?> {
        // The error code is 0 because AppUpdateInfo carries no install error code.
        return statusMap(
            installStatusName(info.installStatus()),
            info.bytesDownloaded(),
            info.totalBytesToDownload(),
            0
        )
    }

    private fun buildUpdateInfoMap(info: AppUpdateInfo): Map<String, Any?> {
        // inProgressFlowType is filled only when Play reports a developer-triggered update in
        // progress. It then holds the saved type, or null if none is stored or the stored value is
        // invalid.
        val flowInProgress = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        return mapOf(
            "availability" to availabilityName(info.updateAvailability()),
            "installStatus" to installStatusName(info.installStatus()),
            "availableVersionCode" to info.availableVersionCode(),
            "updatePriority" to info.updatePriority(),
            "clientVersionStalenessDays" to info.clientVersionStalenessDays(),
            "immediateAllowed" to info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
            "flexibleAllowed" to info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
            "bytesDownloaded" to info.bytesDownloaded(),
            "totalBytesToDownload" to info.totalBytesToDownload(),
            "inProgressFlowType" to flowInProgress.takeIf { it }?.let { loadFlowType() }
        )
    }

    private fun completeUpdate(result: MethodChannel.Result) {
        // A synchronous throw and a failed task both end as COMPLETE_FAILED, with the exception
        // class name as the message.
        runCatching { appUpdateManager.completeUpdate() }
            .fold(
                onSuccess = { task ->
                    task.addOnSuccessListener { result.success(null) }
                    task.addOnFailureListener { error -> reportCompleteError(result, error) }
                },
                onFailure = { error ->
                    NativeLogger.warn(
                        TAG,
                        "complete: failed ${error.javaClass.simpleName}"
                    )
                    result.error(
                        CompleteErrorCode,
                        error.javaClass.simpleName,
                        null
                    )
                }
            )
    }

    private fun reportCompleteError(result: MethodChannel.Result, error: Exception) {
        NativeLogger.warn(TAG, "complete: failed ${error.javaClass.simpleName}")
        result.error(CompleteErrorCode, error.javaClass.simpleName, null)
    }

    private fun saveFlowType(type: String) {
        // apply writes asynchronously. Only exceptions thrown by the call itself reach onFailure.
        runCatching { preferences.edit().putString(FlowTypeKey, type).apply() }
            .onFailure {
                NativeLogger.warn(TAG, "Failed to persist update flow type")
            }
    }

    /**
     * A failed read or an unparsable stored value both yield null.
     */
    private fun loadFlowType(): String? =
        runCatching { preferences.getString(FlowTypeKey, null) }
            .getOrNull()
            ?.takeIf { parseUpdateType(it) != null }

    private fun clearFlowType() {
        runCatching { preferences.edit().remove(FlowTypeKey).apply() }
            .onFailure {
                NativeLogger.warn(TAG, "Failed to clear update flow type")
            }
    }

    /**
     * Rebuilt on each call from install source packages that are read only once.
     */
    private val installSourceMap: Map<String, Any?>
        get() = mapOf(
            "source" to installerSource(installSourcePackages.installing),
            "installingPackage" to installSourcePackages.installing,
            "initiatingPackage" to installSourcePackages.initiating
        )

    private fun readInstallSource(): InstallSourcePackages {
        return runCatching {
            val packageManager = activity.packageManager
            val packageName = activity.packageName
            // API 30 and newer report both the installing and the initiating package. Older
            // versions only report the installer, so initiating is null there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val info = packageManager.getInstallSourceInfo(packageName)
                InstallSourcePackages(
                    installing = info.installingPackageName,
                    initiating = info.initiatingPackageName
                )
            } else {
                // Deprecated, but the only source before API 30.
                @Suppress("DEPRECATION")
                val installer = packageManager.getInstallerPackageName(packageName)
                InstallSourcePackages(
                    installing = installer,
                    initiating = null
                )
            }
        }.getOrElse {
            // Any failure, such as a lookup exception, leaves both packages unknown.
            InstallSourcePackages(null, null)
        }
    }

    /**
     * Builds a one-line summary of the update info for logging.
     */
    fun describeInfo(info: AppUpdateInfo): String {
        return "availability=${availabilityName(info.updateAvailability())} " +
            "status=${installStatusName(info.installStatus())} priority=${info.updatePriority()} " +
            "version=${info.availableVersionCode()} immediate=${info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)} " +
            "flexible=${info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)}"
    }

    private data class InstallSourcePackages(
        val installing: String?,
        val initiating: String?
    )

    companion object {
        /**
         * These channel names must match the names the Dart side opens.
         */
        private const val METHOD_CHANNEL = "com.dalvovik.vpn/app_update"
        private const val EVENT_CHANNEL = "com.dalvovik.vpn/app_update_events"
        private const val PREFERENCES_FILE = "app_update"
        private const val FlowTypeKey = "app_update_last_flow"
        private const val TAG = "AppUpdateChannelHandler"
        /**
         * Identifies this handler's flow results in handleActivityResult.
         */
        private const val UpdateRequestCode = 24610
        private const val NoInfoErrorCode = "APP_UPDATE_NO_INFO"
        private const val BusyErrorCode = "APP_UPDATE_FLOW_BUSY"
        private const val FlowErrorCode = "APP_UPDATE_FLOW_FAILED"
        private const val UnsupportedCode = "APP_UPDATE_UNSUPPORTED"
        private const val CheckErrorCode = "APP_UPDATE_CHECK_FAILED"
        private const val CompleteErrorCode = "APP_UPDATE_COMPLETE_FAILED"
        private const val NotPlayInstalledMessage = "Not installed from Google Play"
        private const val NotPlayInstalledReason = "not_play_installed"
        private const val UnsupportedDeviceMessage = "In-app updates are unavailable here"
        private const val UnsupportedDeviceReason = "unsupported_device"
    }
}
