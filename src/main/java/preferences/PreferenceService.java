package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.audio2.SecurePrefsHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app's preferences: the default shared preferences (settings, server feature flags) and the
 * secure store of {@link SecurePrefsHolder} (PIN, duress PIN, backup password).
 * <p>
 * Feature flags read here default to the value the app runs with when the server has not sent one.
 */
public class PreferenceService {

    private static final String KEY_PROFILE = "PROFILE";
    private static final String KEY_PIN = "encrypted_pin";
    private static final String KEY_DURESS_PIN = "encrypted_duress_pin";
    private static final String KEY_BACKUP_PASSWORD = "backup_password";

    private final Context context;
    private final SharedPreferences prefs;
    /** Keeps the observers of {@link #observeBoolean} alive: SharedPreferences holds them weakly. */
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> observers = new ArrayList<>();

    public PreferenceService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public Context getContext() {
        return context;
    }

    /** The default shared preferences. */
    public SharedPreferences getPrefs() {
        return prefs;
    }

    private SharedPreferences secure() {
        return SecurePrefsHolder.getPreferences(context);
    }

    // ===== plain values =====

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Calls the observer with the current value now and again with the new value whenever the key
     * changes.
     */
    public void observeBoolean(String key, boolean defValue, Function1<? super Boolean, Unit> observer) {
        SharedPreferences.OnSharedPreferenceChangeListener listener = (sharedPreferences, changedKey) -> {
            if (key.equals(changedKey)) {
                observer.invoke(sharedPreferences.getBoolean(key, defValue));
            }
        };
        observers.add(listener);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        observer.invoke(prefs.getBoolean(key, defValue));
    }

    // ===== secure values =====

    /** The lock-screen PIN, or null when none is set. */
    public String getPin() {
        return secure().getString(KEY_PIN, null);
    }

    /** The duress PIN, or null when none is set. */
    public String getDuressPin() {
        return secure().getString(KEY_DURESS_PIN, null);
    }

    /** Stores the PIN in the secure store and turns the PIN lock on. */
    public void enableSaveAndPersistPin(String pin) {
        secure().edit().putString(KEY_PIN, pin).commit();
        prefs.edit().remove("pin_value").putBoolean("pin_enabled", true).apply();
    }

    /** Stores the duress PIN in the secure store and turns it on. */
    public void enableAndSaveDuressPin(String pin) {
        secure().edit().putString(KEY_DURESS_PIN, pin).commit();
        setBoolean("duress_pin_enabled", true);
    }

    /** The backup password, or null when none is set. */
    public String getPassword() {
        return secure().getString(KEY_BACKUP_PASSWORD, null);
    }

    // ===== account and lock =====

    /** The broker profile (the domain entered at sign-in), stored by PortalConfig.init. */
    public String getProfile() {
        return prefs.getString(KEY_PROFILE, null);
    }

    /** Auto-lock timeout in milliseconds, read by AutoLockTimeoutService. */
    public void setAutoLockDuration(long millis) {
        prefs.edit().putLong("auto_lock_timeout", millis).apply();
    }

    public boolean getOverrideNoNotDisturbAsked() {
        return prefs.getBoolean("override_no_not_disturb_asked", false);
    }

    public boolean isVibratePinEnabled() {
        return prefs.getBoolean("vibrate_pin", true);
    }

    // ===== features =====

    public boolean areMessagesEnabled() {
        return prefs.getBoolean("messages_enabled", true);
    }

    /** Broadcast channels are on unless the server turns them off. */
    public boolean areBroadcastsEnabled() {
        return prefs.getBoolean("broadcast_channels", true);
    }

    public boolean areNotificationsEnabled() {
        return prefs.getBoolean("notifications_enabled", true);
    }

    public boolean canForward() {
        return prefs.getBoolean("can_forward", true);
    }

    public boolean isMPopEnabled() {
        return prefs.getBoolean("mpop_enabled", false);
    }

    public boolean isCallsEnabled() {
        return prefs.getBoolean("calls_enabled", true);
    }

    public boolean isVideoEnabled() {
        return prefs.getBoolean("video_enabled", true);
    }

    public boolean isChatEnabled() {
        return prefs.getBoolean("chat_enabled", true);
    }

    public boolean isDataUsageEnabled() {
        return prefs.getBoolean("data_usage_enabled", true);
    }

    public boolean isCallToneEnabled() {
        return prefs.getBoolean("call_tones_enabled", true);
    }

    public boolean isBurnEnabled() {
        return prefs.getBoolean("burn_enabled", true);
    }

    public boolean isBurnGroupEnabled() {
        return prefs.getBoolean("burn_group_enabled", true);
    }

    /** Auto burn is on when a burn delay is stored ("burn_settings", "-1" meaning off). */
    public boolean isAutoBurnEnabled() {
        String value = prefs.getString("burn_settings", "-1");
        return value != null && !value.equals("-1");
    }

    public boolean isExportChatEnabled() {
        return prefs.getBoolean("export_chat_enabled", false);
    }

    public boolean isIManageEnabled() {
        return prefs.getBoolean("imanage_enabled", false);
    }

    public boolean isAutoDownloadEnabled() {
        return prefs.getBoolean("auto_download", true);
    }

    public boolean isReadReceiptsEnabled() {
        return prefs.getBoolean("read_receipts_enabled", true);
    }

    public boolean isScreenshotsEnabled() {
        return prefs.getBoolean("screenshots_enabled", false);
    }

    public boolean isVelvatorEnabled() {
        return prefs.getBoolean("velvator_enabled", false);
    }

    public boolean isStanzaResendDisabled() {
        return prefs.getBoolean("stanza_resend_disabled", false);
    }

    /** Developer mode: the developer settings were unlocked on the profile screen. */
    public boolean isLocalDevModeEnabled() {
        return prefs.getBoolean("show_dev_settings", false);
    }

    public boolean isStunEnabled() {
        return prefs.getBoolean("stun_enabled", true);
    }

    public boolean isTurnEnabled() {
        return prefs.getBoolean("turn_enabled", true);
    }

    public boolean getForceTurnEnabled() {
        return prefs.getBoolean("force_turn_enabled", false);
    }

    public boolean getHideReadDeliveryReceipts() {
        return prefs.getBoolean("hide_read_delivery_receipts", false);
    }

    public boolean isShowMessageTimestampsEnabled() {
        return prefs.getBoolean("show_message_timestamps", false);
    }

    // ===== restore =====

    public boolean shouldDeleteMessages() {
        return prefs.getBoolean("restore_delete_messages", true);
    }

    public boolean shouldDeleteContacts() {
        return prefs.getBoolean("restore_delete_contacts", true);
    }

    public boolean shouldDeleteBroadcasts() {
        return prefs.getBoolean("restore_delete_broadcasts", true);
    }
}
