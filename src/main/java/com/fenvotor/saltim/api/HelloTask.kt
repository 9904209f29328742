package com.fenvotor.saltim.api

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import account.SaltAccountService
import appsettings.AppSettingsRepository
import calls.events.actions.ResetRequest
import calls.events.actions.UpdateEvent
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.HelloService
import com.fenvotor.saltim.ui.activities.ForcedUpgradeActivity
import com.fenvotor.saltim.ui.activities.backup.BackupIntroActivity
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import org.greenrobot.eventbus.EventBus
import services.DeviceService
import timber.log.Timber

/**
 * Says hello to the portal (POST /hello with the device info, and the push token when one is
 * given) and stores the app settings the portal answers with. Listeners added with
 * [addOnCompleteSuccessListener] are told the [Hello] when the portal answered "ok". Without an
 * account nothing is sent: the request is signed with the account's password. A suspended client
 * is sent to the suspension screen (ResetRequest); a version below the portal's minimum to the
 * forced upgrade, one below its latest is offered the upgrade (UpdateEvent). The flags of the
 * callers' call forms (all pass false) select nothing: the hello is the same for every caller.
 */
@Suppress("DEPRECATION")
class HelloTask(private val fcmToken: String?, vararg ignoredFlags: Boolean) : AsyncTask<Void, Void, Hello?>() {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface HelloTaskEntryPoint {
        fun helloService(): HelloService
        fun appSettingsRepository(): AppSettingsRepository
        fun saltAccountService(): SaltAccountService
    }

    private val deps = EntryPoints.get(SaltIMApplication.instance, HelloTaskEntryPoint::class.java)

    private val successListeners = ArrayList<ApiAsyncTaskListener>()

    fun addOnCompleteSuccessListener(listener: ApiAsyncTaskListener): HelloTask {
        successListeners.add(listener)
        return this
    }

    override fun doInBackground(vararg params: Void?): Hello? {
        Thread.currentThread().name = "Acme-AT-Hello"
        if (!deps.saltAccountService().hasAccount()) {
            Timber.i("[HELLO] No account. Not saying hello")
            return null
        }
        val helloService = deps.helloService()
        val response = ApiUtils.apiHello(helloService.createJsonBody(fcmToken).toString())
        response.use {
            if (!it.isSuccessful) {
                Timber.e("[HELLO] Hello failed: ${it.code} ${it.message}")
                return null
            }
            return helloService.createHello(it.body!!.string())
        }
    }

    override fun onPostExecute(hello: Hello?) {
        if (hello?.status == "suspended") {
            Timber.w("[HELLO] The portal has suspended this client")
            EventBus.getDefault().post(ResetRequest())
            return
        }
        if (hello == null || hello.status != "ok") {
            Timber.e("[HELLO] No hello from the portal: $hello")
            return
        }
        Timber.i("[HELLO] Hello answered: $hello")
        // Only the hello that turns backups on introduces them (last, so over the caller's next screen).
        val backupsTurnedOn = hello.appSettings?.others?.get("backup_enabled") == true &&
            !SaltIMApplication.instance.preferenceService.getBoolean("backup_enabled", false)
        hello.appSettings?.let {
            deps.appSettingsRepository().storeAppSettings(it, hello.lastUpdatedAppSettings ?: "")
        }
        val app = SaltIMApplication.instance
        val version = DeviceService.VERSION_NAME
        if (isOlder(version, hello.minimumVersion)) {
            // Below the minimum this version may not run on: only the upgrade screen, nothing else goes on.
            val url = app.getSharedPreferences("upgrade.prefs", Context.MODE_PRIVATE).getString("upgrade_url", null)
            app.startActivity(Intent(app, ForcedUpgradeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("EXTRA_CURRENT_VERSION", version).putExtra("EXTRA_LATEST_VERSION", hello.minimumVersion)
                .putExtra("EXTRA_URL", url))
            return
        }
        if (isOlder(version, hello.latestVersion)) EventBus.getDefault().postSticky(UpdateEvent())
        successListeners.forEach { it.onComplete(hello) }
        if (backupsTurnedOn) app.startActivity(Intent(app, BackupIntroActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Whether dotted version [version] comes before [other] (numbers compared part by part); false without one. */
    private fun isOlder(version: String, other: String?): Boolean {
        val mine = version.split('.').map { it.toIntOrNull() ?: 0 }
        val theirs = other?.split('.')?.map { it.toIntOrNull() ?: 0 } ?: return false
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            val a = mine.getOrElse(i) { 0 }
            val b = theirs.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }
}
