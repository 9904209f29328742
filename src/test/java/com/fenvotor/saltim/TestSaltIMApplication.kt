package com.fenvotor.saltim

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import app.xmpp.support.LocalUserIdentity
import com.fenvotor.saltim.ui.activities.ConferenceCallActivity
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.robolectric.Robolectric
import org.robolectric.TestLifecycleApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * SaltIMApplication as the host runs it under Robolectric, which does two things Android does and Robolectric
 * doesn't: a bound service of the app is created (once) and its binder handed to each connection (once), and each test is a
 * fresh process, so WorkManager's, the event bus's, the signed-in user's and the process lifecycle's process-wide state
 * goes with it.
 */
class TestSaltIMApplication : SaltIMApplication(), TestLifecycleApplication {

    companion object {
        /** Every XMPP connection made in this process (the app's and the tests' other devices'): all end with it. */
        private val connections = ArrayList<XMPPConnection>().also { made ->
            XMPPConnectionRegistry.addConnectionCreationListener { synchronized(made) { made.add(it) } }
        }
    }

    /** The binder of each service made so far: as on Android, a service is created once, whoever binds it. */
    private val binders = HashMap<String, IBinder?>()
    private val connected = HashSet<ServiceConnection>()

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val serviceClass = Class.forName(service.component!!.className).asSubclass(Service::class.java)
        val binder = binders.getOrPut(serviceClass.name) { Robolectric.buildService(serviceClass, service).create().get().onBind(service) }
        // A connection that is bound already is not told again.
        if (connected.add(conn)) Handler(Looper.getMainLooper()).post { conn.onServiceConnected(service.component, binder) }
        return true
    }

    override fun unbindService(conn: ServiceConnection) {
        connected.remove(conn)
        super.unbindService(conn)
    }

    override fun beforeTest(method: Method) {
        connections // listening from the start
        // A device hands a phone-state listener an empty number while no call rings; Robolectric's shadow hands it null.
        ReflectionHelpers.setField(Shadow.extract(getSystemService(TelephonyManager::class.java)), "incomingPhoneNumber", "")
        // And a device plays any sound it is given (the ringtone), where Robolectric's player wants to be told of each.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        // The app's XMPP connection ends with the process, and receives nothing meant for the next test.
        stanzaSender?.run { disconnect(false, false); release() }
        stanzaSender = null
        synchronized(connections) { connections.toList().also { connections.clear() } }
            .forEach { runCatching { (it as AbstractXMPPConnection).disconnect() } }
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Likewise the event bus (no subscribers of earlier applications) and the process lifecycle: the startup
        // provider initializes it again for the next application, which starts in the background.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        LocalUserIdentity.jid = null // the user a sign-in named; the next test's is its account's
        ConferenceCallActivity.isVisible = false // a conference screen left open ends with the process too
        // And the work queued on AsyncTask's serial executor (the group syncs) ends with the test that queued it.
        CountDownLatch(1).also { done -> AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() } }.await(20, TimeUnit.SECONDS)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val process = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("registry" to LifecycleRegistry(process), "startedCounter" to 0, "resumedCounter" to 0,
                "pauseSent" to true, "stopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value)
        }
    }
}
