package com.fenvotor.saltim.api

import android.os.AsyncTask
import account.SaltAccountService
import appsettings.AppSettingsRepository
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.api.service.HelloService
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import timber.log.Timber

/**
 * Says hello to the portal (POST /hello with the device info, and the push token when one is
 * given) and stores the app settings the portal answers with. Listeners added with
 * [addOnCompleteSuccessListener] are told the [Hello] when the portal answered "ok". Without an
 * account nothing is sent: the request is signed with the account's password. The flags of the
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
        if (hello == null || hello.status != "ok") {
            Timber.e("[HELLO] No hello from the portal: $hello")
            return
        }
        Timber.i("[HELLO] Hello answered: $hello")
        hello.appSettings?.let {
            deps.appSettingsRepository().storeAppSettings(it, hello.lastUpdatedAppSettings ?: "")
        }
        successListeners.forEach { it.onComplete(hello) }
    }
}
