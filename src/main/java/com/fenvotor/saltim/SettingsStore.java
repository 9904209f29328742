package com.fenvotor.saltim;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import timber.log.Timber;

import app.account.AccountHelper;

import security.AccountManagerHolder;
import app.audio2.SecurePrefsHolder;

import com.fenvotor.saltim.db.BroadcastMessage;

import time.DateTimeFactory;

/**
 * Static helpers over the default shared preferences, the encrypted preferences and the account
 * user data. Every default-preference call goes through the application context.
 */
public final class SettingsStore {

    /**
     * Get a boolean from the shared preferences.
     */
    public static Boolean getBoolean2(String key, Boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).getBoolean(key, defValue);
    }

    /**
     * Get a boolean from the shared preferences.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).getBoolean(key, defValue);
    }

    /**
     * Get an int from the shared preferences.
     */
    public static int getInt(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).getInt(key, defValue);
    }

    /**
     * Get a string from the shared preferences.
     */
    public static String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).getString(key, defValue);
    }

    /**
     * Set a boolean to the shared preferences.
     */
    public static void setBoolean(String key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).edit().putBoolean(key, value).apply();
    }

    /**
     * Get an int from the shared preferences.
     */
    public static int getInt2(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).getInt(key, defValue);
    }

    /**
     * Set an int to the shared preferences.
     */
    public static void setInt(int value, String key) {
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).edit().putInt(key, value).apply();
    }

    /**
     * Store the PIN in the encrypted preferences.
     */
    public static void savePin(Context context, String value) {
        Timber.d("API M or higher. Setting PIN on encSharedPrefs");
        // The encrypted copy is queued first and the plain "pin_value" key is removed afterwards,
        // so the old key is dropped only once its replacement has been written.
        SecurePrefsHolder.getPreferences(context).edit()
                .putString("encrypted_pin", value)
                .apply();

        // Clear any PIN values from standard shared preferences.
        Timber.d("Clearing PIN from shared prefs if exists");
        PreferenceManager
                .getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext())
                .edit()
                .remove("pin_value")
                .apply();
    }

    /**
     * Get a string from the secure preferences.
     * @param key   The key to query.
     * @return The secure preference string
     */
    public static String getSecureString(String key, String def) {
        // Every key read through here ("pref_pass_on_intent", "remote_log_host", "my_avatar",
        // "video_quality", ...) is written with setString into the default preferences, so it is
        // read from there; the PIN and backup password live in SecurePrefsHolder's store instead.
        return getString(key, def);
    }

    /**
     * Set the string value of the provided key.
     */
    public static void setString(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).edit().putString(key, value).apply();
    }

    /**
     * Get a string set from the shared preferences.
     * @param key   The key to query.
     * @return A String set, or null if none is stored
     */
    public static Set<String> getStringSet2(String key) {
        // Returns null, not an empty set, when nothing is stored under the key. Callers must
        // handle that case.
        return PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).getStringSet(key, null);
    }

    /**
     * Set the string set for the given key
     */
    public static void setStringSet(String key, Set<String> set) {
        // Unlike the other setters, this uses commit(). It writes synchronously and returns only
        // after the write has finished.
        PreferenceManager.getDefaultSharedPreferences(SaltIMApplication.AppHelper.getInstance().getApplicationContext()).edit().putStringSet(key, set).commit();
    }

    /**
     * Each entry is stored as "jid::timestamp". For example, JID "a@b" added at 1000 becomes
     * "a@b::1000". Adding the same JID later stores another entry instead of replacing the first.
     */
    public static void addAwaitingOtkJid(String jid) {
        Timber.v("[PREFERENCES] Adding awaiting OTK JID: " + jid);
        Set<String> set = getStringSet2("awaiting_otk_jids");
        // The stored set is copied because it must not be modified. A null result means nothing
        // has been stored yet.
        Set<String> as = Collections.synchronizedSet(set != null ? new HashSet<>(set) : new HashSet<>());
        as.add(jid + "::" + new DateTimeFactory().unixTimestamp);
        setStringSet("awaiting_otk_jids", as);
    }

    public static void removeAwaitingOtkJid(String jid) {
        Timber.v("Removing awaiting OTK JID: " + jid);
        Set<String> set = getStringSet2("awaiting_otk_jids");
        if (set != null && !set.isEmpty()) {
            // Work on a copy; the set returned by the preferences must not be modified
            Set<String> as = Collections.synchronizedSet(new HashSet<>(set));
            Iterator<String> iterator = as.iterator();
            while (iterator.hasNext()) {
                // This matches the "jid::" prefix, so every stored entry for the JID is removed whatever
                // its timestamp.
                if (iterator.next().startsWith(jid + "::")) {
                    iterator.remove();
                }
            }
            setStringSet("awaiting_otk_jids", as);
        }
    }

    /**
     * Returns true only when an entry for the JID exists and the converted timeStamp is strictly
     * later than the stored one. With "a@b::1000", a value of 1001 gives true and 1000 gives
     * false. If there is no entry, the result is false.
     */
    public static boolean isAwaitingOtkExpired(String jid, long timeStamp) {
        // -1 means no matching entry was found.
        long expiryStamp = -1;

        Set<String> set = getStringSet2("awaiting_otk_jids");
        if (set != null && !set.isEmpty()) {
            // The set is only read here, so it is wrapped rather than copied.
            Set<String> as = Collections.synchronizedSet(set);
            for (String entry : as) {
                if (!entry.startsWith(jid + "::")) {
                    continue;
                }

                String[] parts = entry.split("::");
                // Entries that do not split into exactly two parts are skipped. A non-numeric
                // second part makes parseLong throw NumberFormatException.
                if (parts.length != 2) {
                    continue;
                }

                expiryStamp = Long.parseLong(parts[1]);
                break;
            }
        }

        return expiryStamp != -1 && new DateTimeFactory(timeStamp).unixTimestamp > expiryStamp;
    }

    /**
     * Adds the packet ID of a broadcast message that has been edited but not sent.
     */
    public static void addUnsentEditedBc(BroadcastMessage msg) {
        // A null message is ignored and nothing is written.
        if (msg == null) {
            return;
        }

        Set<String> set = getStringSet2("unsent_edited_bcs");

        // Packet IDs are kept in a set, so adding one that is already present changes nothing.
        Set<String> packetIds = new HashSet<>();
        if (set != null && !set.isEmpty()) {
            packetIds.addAll(set);
        }

        packetIds.add(msg.getPacketId());
        setStringSet("unsent_edited_bcs", packetIds);
    }

    public static void setAccountUserData(String key, String userData) {
        Account account = AccountHelper.getAccount(SaltIMApplication.AppHelper.getInstance().getApplicationContext());
        // If there is no account, nothing is written.
        if (account != null) {
            AccountManagerHolder.getAccountManager().setUserData(account, key, userData);
        }
    }
}
