package im.crisp.client.external.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.store.ChannelStore;
import im.crisp.client.internal.store.SessionStore;
import im.crisp.client.internal.utils.ResourceResolver;
import im.crisp.client.internal.utils.PermissionChecker;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.theme.ThemeManager;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.FirebaseApp;

/**
 * Crisp Notification Client
 */
public final class CrispNotificationClient {

    /**
     * Possible notification permission status values.
     */
    public enum PermissionStatus {

        /**
         * User has <em>not</em> been asked for permission to send notifications yet.
         */
        NONE,

        /**
         * User has been asked for permission to send notifications, but has <em>not</em> replied yet.
         */
        ASKED,

        /**
         * User has been asked for permission to send notifications, and has replied (granted or denied).
         */
        REPLIED

    }

    /**
     * Crisp notification key for the title of the notification
     */
    private static final String TITLE_KEY = "title";

    /**
     * Crisp notification key for the body of the notification
     */
    private static final String BODY_KEY = "body";

    /**
     * Crisp notification key for the website ID
     */
    private static final String WEBSITE_ID_KEY = "website_id";

    /**
     * Crisp notification key for the session ID
     */
    private static final String SESSION_ID_KEY = "session_id";

    /**
     * Crisp notification key for the sender of the notification
     */
    private static final String SENDER_KEY = "sender";

    /**
     * Crisp notification sender value
     */
    private static final String CRISP_SENDER = "crisp";

    /**
     * Meta-data key for the notification icon
     */
    private static final String NOTIFICATION_ICON_META_KEY = "com.google.firebase.messaging.default_notification_icon";

    /**
     * Meta-data key for the notification color
     */
    private static final String NOTIFICATION_COLOR_META_KEY = "com.google.firebase.messaging.default_notification_color";

    /**
     * Initial notification count
     */
    private static final int INITIAL_COUNT = 1;

    /**
     * Callback interface for receiving the FCM token.
     */
    public interface TokenCallback {

        /**
         * Called when the FCM token is received.
         *
         * @param token The FCM token, or null if failed
         */
        void onTokenReceived(String token);

    }

    /**
     * Create notification channel and initialise messaging
     *
     * @param context   Current context
     * @param websiteId Website ID
     */
    public static void initFirebaseMessaging(@NonNull final Context context, @NonNull final String websiteId, @NonNull final String websiteName) {
        // Messaging is enabled before the channel is created. Calling this more than once is
        // cheap, because the channel is only built the first time for each website.
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");
        // Enable messaging
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Set notification channel
        createNotificationChannel(context, websiteId, websiteName);
    }

    /**
     * Create notification channel for this website
     *
     * @param context   Current context
     * @param websiteId Website ID
     */
    private static void createNotificationChannel(@NonNull final Context context, @NonNull final String websiteId, @NonNull final String websiteName) {
        // The stored count is 0 until a channel has been created for this website, and afterwards
        // it is INITIAL_COUNT (1). This block therefore runs at most once per website, and later
        // changes to the settings below never reach installs that already have the channel.
        // Android also keeps a channel's sound and importance fixed once it exists.
        final ChannelStore channelStore = ChannelStore.getInstance(context);
        if (channelStore.getChannelCount(websiteId) < INITIAL_COUNT) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The channel ID comes from the format string filled with the website ID.
            // handleNotification builds the same ID to post into this channel, so both must keep
            // using the same resource and argument.
            final NotificationChannel notificationChannel = new NotificationChannel(
                    context.getString(R.string.crisp_sdk_notification_channel_id, websiteId),
                    context.getString(R.string.crisp_sdk_notification_channel_name, websiteName),
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Hide sensitive content on lockscreen
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Channels are per website, so the system badge is turned off for every Crisp channel.
            notificationChannel.setShowBadge(false);
            // The channel sound is the bundled raw resource, addressed through the URI from
            // getSoundUri.
            notificationChannel.setSound(getSoundUri(context), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            );
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            // The light color follows the same rule as the notification accent: an app meta-data
            // override if set, otherwise the website theme color.
            notificationChannel.setLightColor(getNotificationColor(context, websiteId));
            // Create channel
            notificationManager.createNotificationChannel(notificationChannel);
            // The website ID is written to the log only at DEBUG level or finer.
            final boolean isDebugLevel = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, "Crisp", "Notification channel created for website" + (isDebugLevel ? " " + websiteId : ""));
            // Update count
            channelStore.setChannelCount(websiteId, INITIAL_COUNT);
        }
    }

    /**
     * Get notification sound URI
     *
     * @param context Current context
     * @return Sound URI
     */
    private static Uri getSoundUri(@NonNull final Context context) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getApplicationContext().getPackageName() + '/' +
                ResourceResolver.getRawResourceId(context, "crisp_chat_message_receive"));
    }

    /**
     * Get app meta-data
     *
     * @param context Current context
     * @return App meta-data
     */
    private static Bundle getAppMetaData(@NonNull Context context) {
        // Returns null when the package cannot be found. metaData is also null when the manifest
        // declares no meta-data, so every caller must handle null.
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Get notification color for this website
     *
     * @param context   Current context
     * @param websiteId Website ID
     * @return Notification color
     */
    private static int getNotificationColor(@NonNull final Context context, @NonNull final String websiteId) {
        final Bundle appMetaData = getAppMetaData(context);
        // A value of 0 means "not set", whether the bundle or the key is missing. A nonzero value
        // is used as a color resource ID and resolved through the app resources.
        final int defaultNotificationColor = (appMetaData != null) ? appMetaData.getInt(NOTIFICATION_COLOR_META_KEY, 0) : 0;
        if (defaultNotificationColor != 0) {
            return context.getResources().getColor(defaultNotificationColor);
        }
        // Default to website color
        return ThemeManager.Companion.getThemeColor(context, websiteId).getRegular(context, websiteId);
    }

    /**
     * Get notification small icon
     *
     * @param context Current context
     * @return Small icon resource ID
     */
    private static int getNotificationIcon(@NonNull final Context context) {
        final Bundle appMetaData = getAppMetaData(context);
        // The bundled icon is used both when there is no meta-data at all and when the icon key is
        // absent.
        return (appMetaData != null) ? appMetaData.getInt(NOTIFICATION_ICON_META_KEY, R.drawable.crisp_sdk_notification_icon) : R.drawable.crisp_sdk_notification_icon;
    }

    /**
     * Check if the website is enabled (matching current session)
     *
     * @param context   Current context
     * @param websiteId Website ID
     * @param sessionId Session ID
     * @return true if the website and session are the current ones
     */
    private static boolean matchesCurrentSession(@NonNull final Context context, final String websiteId, final String sessionId) {
        // This matches only when the website ID equals the stored current website and the session
        // ID equals the current joined session. Two nulls compare as equal.
        final SessionStore sessionStore = SessionStore.getInstance(context);
        // Check if current session
        final String storeWebsiteId = sessionStore.getWebsiteId();
        final SessionJoinedEvent currentSession = sessionStore.getCurrentSessionJoinedEvent();
        final String currentSessionId = (currentSession != null) ? currentSession.getSessionId() : null;
        return Objects.equals(websiteId, storeWebsiteId) && Objects.equals(sessionId, currentSessionId);
    }

    /**
     * Check if the session exists
     *
     * @param context   Current context
     * @param websiteId Website ID
     * @param sessionId Session ID
     * @return true if the session exists for the website
     */
    private static boolean sessionExists(@NonNull final Context context, final String websiteId, final String sessionId) {
        // A missing website ID never matches. A null session ID matches when no joined session is
        // stored for that website.
        if (websiteId == null) {
            return false;
        }
        final SessionStore sessionStore = SessionStore.getInstance(context);
        final SessionJoinedEvent currentSession = sessionStore.getSessionJoinedEvent(websiteId);
        final String currentSessionId = (currentSession != null) ? currentSession.getSessionId() : null;
        return Objects.equals(sessionId, currentSessionId);
    }

    /**
     * Build a back stack for the notification (without Crisp activity)
     *
     * @param context Current context
     * @return Back stack builder
     */
    private static TaskStackBuilder buildBackStack(@NonNull final Context context) {
        // Returns null when the package has no launch intent. The caller then has no back stack
        // and builds no content intent.
        final TaskStackBuilder backStackBuilder = TaskStackBuilder.create(context);
        final Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (startIntent != null) {
            // Add launcher activity
            backStackBuilder.addNextIntent(startIntent);
        } else {
            return null;
        }
        return backStackBuilder;
    }

    /**
     * Add a session identifier to the intent
     *
     * @param intent    Intent
     * @param websiteId Technical website ID
     * @param sessionId Technical session ID
     */
    private static void putCrispExtras(@NonNull Intent intent, String websiteId, String sessionId) {
        // The sender marker is what isCrispIntent checks. The website and session keys are the
        // same ones read from the push data and by getWebsite and getSessionId.
        intent.putExtra(SENDER_KEY, CRISP_SENDER);
        intent.putExtra(WEBSITE_ID_KEY, websiteId);
        intent.putExtra(SESSION_ID_KEY, sessionId);
    }

    /**
     * Create a new intent for the chat activity
     *
     * @param context   Current context
     * @param websiteId Technical website ID
     * @param sessionId Technical session ID
     * @return Chat intent
     */
    @NonNull
    private static Intent createChatIntent(@NonNull Context context, String websiteId, String sessionId) {
        // Only these extras carry the target session. openChatbox and isCurrentSession read them
        // back from the intent.
        final Intent chatIntent = new Intent(context, ChatActivity.class);
        // Reuse a running chat activity instead of stacking a new one
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putCrispExtras(chatIntent, websiteId, sessionId);
        return chatIntent;
    }

    /**
     * Create a pending intent for the notification
     *
     * @param context     Current context
     * @param backBuilder Back stack builder
     * @param openChat    Whether to open chat after (<code>true</code>) or open the app only, showing chat on the last opened
     *                    screen (<code>false</code>)
     * @param websiteId   Technical website ID
     * @param sessionId   Technical session ID
     * @return Pending intent
     */
    private static PendingIntent createContentIntent(@NonNull Context context, TaskStackBuilder backBuilder, boolean openChat, String websiteId, String sessionId) {
        // If the caller passes no builder, the default launcher back stack is used. If that also
        // fails, no pending intent is created and the notification has no tap action.
        if (backBuilder == null) {
            // Create a back stack builder if not provided (default)
            backBuilder = buildBackStack(context);
        }
        if (backBuilder != null) {
            // With openChat, the chat activity is pushed on top of the back stack. Otherwise the
            // topmost intent is tagged with the Crisp extras, so the app's own activity can later
            // pass it to openChatbox.
            if (openChat) {
                backBuilder.addNextIntent(createChatIntent(context, websiteId, sessionId));
            } else {
                // Add session identifier to the last intent
                int count = backBuilder.getIntentCount();
                // An empty builder has no intent to tag and is left unchanged.
                if (count > 0) {
                    Intent intent = backBuilder.editIntentAt(count - 1);
                    if (intent != null) {
                        putCrispExtras(intent, websiteId, sessionId);
                    }
                }
            }
        }
        // Intent matching ignores extras, so the request code comes from the website ID: each
        // website's notification keeps its own pending intent, and FLAG_UPDATE_CURRENT replaces
        // only the extras of that website's earlier one. Android 12 and later require a mutability
        // flag to be set explicitly.
        return (backBuilder != null) ? backBuilder.getPendingIntent(websiteId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
    }

    /**
     * Check if the user's notification permission is granted (only on Android 13+)
     *
     * @param context Current context
     * @return true if the permission is granted, false otherwise
     */
    public static boolean canPostNotifications(@NonNull Context context) {
        // Before Android 13 there is no runtime notification permission, so this always returns
        // true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                PermissionChecker.getInstance().isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Handle the notification (from RemoteMessage, default)
     * The notification will be displayed only if the corresponding session exists.
     *
     * @param context       Current context
     * @param remoteMessage Remote message received from Firebase
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final RemoteMessage remoteMessage) {
        handleNotification(context, remoteMessage, null, true);
    }

    /**
     * Handle the notification (from RemoteMessage, with custom tap behavior)
     *
     * @param context       Current context
     * @param remoteMessage Remote message received from Firebase
     * @param openChat      Whether to open chat after (<code>true</code>, default) or open the app only, showing chat on the
     *                      last opened screen (<code>false</code>)
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final RemoteMessage remoteMessage, final boolean openChat) {
        handleNotification(context, remoteMessage, null, openChat);
    }

    /**
     * Handle the notification (from RemoteMessage, with custom back stack)
     *
     * @param context       Current context
     * @param remoteMessage Remote message received from Firebase
     * @param backBuilder   Back stack builder (optional). It creates a back stack for the notification (default behaviour, set
     *                      to <code>null</code>), or use the one provided.
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final RemoteMessage remoteMessage, final TaskStackBuilder backBuilder) {
        handleNotification(context, remoteMessage, backBuilder, true);
    }

    /**
     * Handle the notification (from RemoteMessage, with custom back stack and tap behavior)
     *
     * @param context       Current context
     * @param remoteMessage Remote message received from Firebase
     * @param backBuilder   Back stack builder (optional). It creates a back stack for the notification (default behaviour, set
     *                      to <code>null</code>), or use the one provided.
     * @param openChat      Whether to open chat after (<code>true</code>, default) or open the app only, showing chat on the
     *                      last opened screen (<code>false</code>)
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final RemoteMessage remoteMessage, final TaskStackBuilder backBuilder, final boolean openChat) {
        handleNotification(context, remoteMessage.getData(), backBuilder, openChat);
    }

    /**
     * Handle the notification (from Map, with custom back stack and tap behavior)
     *
     * @param context   Current context
     * @param data      Data received from Firebase
     * @param backStack Back stack builder (optional). It creates a back stack for the notification (default behaviour, set to
     *                  <code>null</code>), or use the one provided.
     * @param openChat  Whether to open chat after (<code>true</code>, default) or open the app only, showing chat on the last
     *                  opened screen (<code>false</code>)
     */
    @SuppressLint("MissingPermission")
    public static void handleNotification(@NonNull final Context context, @NonNull final Map<String, String> data, TaskStackBuilder backStack, final boolean openChat) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Nothing is shown unless both checks pass. Otherwise only a warning is logged.
        if (notificationManager.areNotificationsEnabled() && canPostNotifications(context)) {
            // A missing key gives null. A null website ID makes sessionExists fail, so the message
            // is dropped.
            final String websiteId = data.get(WEBSITE_ID_KEY);
            final String sessionId = data.get(SESSION_ID_KEY);
            // Check session
            if (!sessionExists(context, websiteId, sessionId)) {
                final boolean isDebugLevel = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                Crisp.log(Logger.Level.WARN, "Crisp", "Notification session " + (isDebugLevel ? sessionId + " (website: " + websiteId + ") " : "") + "not found, ignoring...");
                return;
            }
            // This must match the channel ID built in createNotificationChannel for the same
            // website.
            final String channel = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
            final int notificationIcon = getNotificationIcon(context);
            final int notificationColor = getNotificationColor(context, websiteId);
            // This check runs before the new notification is posted, so it only sees notifications
            // that are already shown and tagged with this website ID.
            final boolean isCollapsed = hasNotificationWithTag(context, websiteId);
            final String title = data.get(TITLE_KEY);
            // Mark as continued if a notification is already displayed for this website
            final String body = (isCollapsed ? "[…]\n" : "") + data.get(BODY_KEY);
            // The content intent passed below may be null when no back stack could be built.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(notificationIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setWhen(new Date().getTime())
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(createContentIntent(context, backStack, openChat, websiteId, sessionId))
                    .setColor(notificationColor)
                    .setLights(notificationColor, 500, 2000)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setSound(getSoundUri(context))
                    .setDefaults(Notification.DEFAULT_ALL);
            /* Finally show notification */
            notificationManager.notify(websiteId, 0, builder.build());
        } else {
            Crisp.log(Logger.Level.WARN, "Crisp", "Notifications are disabled or permission is denied");
        }
    }

    /**
     * Handle the notification (from Map, with custom back stack)
     *
     * @param context   Current context
     * @param data      Data received from Firebase
     * @param backStack Back stack builder (optional). It creates a back stack for the notification (default behaviour, set to
     *                  <code>null</code>), or use the one provided.
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final Map<String, String> data, final TaskStackBuilder backStack) {
        handleNotification(context, data, backStack, true);
    }

    /**
     * Handle the notification (from Map, with custom tap behavior)
     *
     * @param context  Current context
     * @param data     Data received from Firebase
     * @param openChat Whether to open chat after (<code>true</code>, default) or open the app only, showing chat on the last
     *                 opened screen (<code>false</code>)
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final Map<String, String> data, final boolean openChat) {
        handleNotification(context, data, null, openChat);
    }

    /**
     * Handle the notification (from Map, default)
     *
     * @param context Current context
     * @param data    Data received from Firebase
     */
    public static void handleNotification(@NonNull final Context context, @NonNull final Map<String, String> data) {
        handleNotification(context, data, null, true);
    }

    /**
     * Check if the notification with <code>tag</code> is already displayed
     *
     * @param context Current context
     * @param tag     Notification tag
     * @return true if the notification is already displayed
     */
    private static boolean hasNotificationWithTag(@NonNull Context context, @NonNull String tag) {
        // Notifications without a tag never match, because equals on a null tag is false.
        for (StatusBarNotification statusBarNotification : NotificationManagerCompat.from(context).getActiveNotifications()) {
            if (tag.equals(statusBarNotification.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the notification is from Crisp
     *
     * @param remoteMessage Remote message received from Firebase
     * @return true if the notification is from Crisp
     */
    public static boolean isCrispNotification(@NonNull final RemoteMessage remoteMessage) {
        return isCrispNotification(remoteMessage.getData());
    }

    /**
     * Check if the notification is from Crisp
     *
     * @param data Data received from Firebase
     * @return true if the notification is from Crisp
     */
    public static boolean isCrispNotification(@NonNull final Map<String, String> data) {
        // A message without a sender key is not treated as a Crisp message.
        return CRISP_SENDER.equals(data.get(SENDER_KEY));
    }

    /**
     * Check if the session is the current one
     *
     * @param context Current context
     * @param intent  Intent received from notification
     * @return true if the session is the current one
     */
    public static boolean isCurrentSession(@NonNull final Context context, @NonNull final Intent intent) {
        // Both IDs come from the extras added by putCrispExtras. Either one may be null for a
        // foreign intent.
        final String websiteId = getWebsite(intent);
        final String sessionId = getSessionId(intent);
        return matchesCurrentSession(context, websiteId, sessionId);
    }

    /**
     * Check if the session exists
     *
     * @param context Current context
     * @param intent  Intent received from notification
     * @return true if the session exists
     */
    public static boolean isSessionExist(@NonNull final Context context, @NonNull final Intent intent) {
        final String websiteId = getWebsite(intent);
        final String sessionId = getSessionId(intent);
        return sessionExists(context, websiteId, sessionId);
    }

    /**
     * Check if the intent is from Crisp
     *
     * @param intent Intent received from notification
     * @return true if the intent is from Crisp
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        // An intent without the sender extra is rejected, which includes intents not built by this
        // class.
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    /**
     * Get the Crisp website ID from the intent
     *
     * @param intent Intent received from notification
     * @return The website ID
     */
    public static String getWebsite(@NonNull final Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    /**
     * Get the Crisp session ID from the intent
     *
     * @param intent Intent received from notification
     * @return The session ID
     */
    public static String getSessionId(@NonNull final Intent intent) {
        return intent.getStringExtra(SESSION_ID_KEY);
    }

    /**
     * Open chat box from intent
     *
     * @param context Current context
     * @param intent  Intent received from notification
     * @return true if the chat box is opened, false otherwise (never opened: not a Crisp notification intent, or not found session)
     */
    public static boolean openChatbox(@NonNull final Context context, @NonNull final Intent intent) {
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Intent is not a Crisp one, abort chatbox opening...");
            return false;
        }

        String sessionId;
        String websiteId;
        String desc = null; // "{sessionId} (website: {websiteId}) "
        websiteId = getWebsite(intent);
        sessionId = getSessionId(intent);
        final boolean isDebugLevel = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // desc is filled only when both IDs are present.
        if (websiteId != null && sessionId != null) {
            desc = sessionId + " (website: " + websiteId + ") ";
        }
        // Check if current session first
        if (matchesCurrentSession(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (isDebugLevel ? desc : "") + "is current, opening chatbox...");
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        }
        // Check if session exists
        if (sessionExists(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (isDebugLevel ? desc : "") + "exists, switching website and opening chatbox...");
            // Change current website first
            Crisp.configure(context, websiteId);
            // Then open
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        } else {
            Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (isDebugLevel ? desc : "") + "not found, abort chatbox opening...");
            return false;
        }
    }

    /**
     * Send the token to Crisp
     *
     * @param context Current context
     * @param token   Firebase token
     */
    public static void sendTokenToCrisp(@NonNull final Context context, @NonNull final String token) {
        final SessionStore storeSession = SessionStore.getInstance(context);
        // Crisp.sendToken runs only when updateToken returns true.
        if (storeSession.updateToken(token)) {
            Crisp.sendToken(context, token);
        }
    }

    /**
     * Asynchronously fetch the FCM registration token.
     * Wraps the task-based API from Firebase and delivers the result through the provided callback.
     *
     * @param callback Callback to receive the token once available
     */
    public static void fetchToken(@NonNull final TokenCallback callback) {
        // The callback is invoked exactly once per fetch. It receives the token on success, and
        // null when the task fails or yields a null token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token = null;
            if (task.isSuccessful()) {
                token = task.getResult();
                if (token != null) {
                    final boolean isDebugLevel = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                    Crisp.log(Logger.Level.INFO, "Crisp", "FCM registration token fetched" + (isDebugLevel ? " " + token : ""));
                    callback.onTokenReceived(token);
                    return;
                }
            }
            // Get cause
            String cause = null;
            // The failure cause is optional; a failed task may carry no exception.
            Throwable throwable = task.getException();
            if (throwable != null) {
                cause = throwable.getLocalizedMessage();
            }
            Crisp.log(Logger.Level.WARN, "Crisp", "FCM registration token fetch failed" + ((cause != null) ? " (cause: " + cause + ")" : ""));
            // Notify the callback even on failure
            callback.onTokenReceived(token);
        });
    }

    /**
     * Check if Firebase is configured.
     *
     * @return true if Firebase is configured, false otherwise
     */
    public static boolean isFirebaseConfigured() {
        try {
            // Only an IllegalStateException here counts as "not configured". Any other exception
            // propagates to the caller.
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException ignored) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

}
