package com.fenvotor.saltim

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * SaltIMApplication as the host runs it under Robolectric, which does two things Android does and Robolectric
 * doesn't: a bound service of the app is created and its binder handed to the connection, and each test is a
 * fresh process, so WorkManager's process-wide instance goes with it.
 */
class TestSaltIMApplication : SaltIMApplication(), TestLifecycleApplication {

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val serviceClass = Class.forName(service.component!!.className).asSubclass(Service::class.java)
        val binder = Robolectric.buildService(serviceClass, service).create().get().onBind(service)
        Handler(Looper.getMainLooper()).post { conn.onServiceConnected(service.component, binder) }
        return true
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
