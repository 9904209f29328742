package services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cascade.secure.R;

import java.util.UUID;

/**
 * This device: its id (kept under "deviceId" in the default preferences, the same key
 * SaltIMApplication.AppHelper.getDeviceId reads and writes), its name, the app version and build
 * type.
 */
public class DeviceService {

    /** The app version, as the user agent and the hello request send it. */
    public static final String VERSION_NAME = "11.32.0";
    public static final int VERSION_CODE = 113200;

    private static final String KEY_DEVICE_ID = "deviceId";

    private final Context context;

    public DeviceService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    /** The persisted device id; a random one is created and stored on first use. */
    public synchronized String getDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /** Makes sure this device has its id, once per session. */
    public void doDeviceInit() {
        getDeviceId();
    }

    /** The signed-in user: the account name (the escaped XMPP username), or null before sign-in. */
    public String getUser() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_id));
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /** Manufacturer and model, such as "Google Pixel 7". */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The version shown on the profile screen, such as "11.32.0 (113200)". */
    public String getVersionText() {
        return VERSION_NAME + " (" + VERSION_CODE + ")";
    }

    /** True for a debuggable build of the app. */
    public boolean isDebugBuild() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
