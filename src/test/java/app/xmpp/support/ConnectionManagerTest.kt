package app.xmpp.support

import android.os.Looper
import androidx.startup.InitializationProvider
import calls.events.actions.ConnectionStateEvent
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.ui.main.MainActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** Bringing the signed-in app to the foreground connects it to the XMPP server and announces the connection. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class ConnectionManagerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private var announced = false
    private var screen: ActivityController<MainActivity>? = null

    @Subscribe
    fun on(event: ConnectionStateEvent) { announced = true }

    @After
    fun release() {
        // The app goes to the background again (the process lifecycle outlives this test's application),
        // without its lazy disconnect, which would reach a later test's connection.
        screen?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        SaltIMApplication.instance.timeoutDisconnectService.cancelDisconnectTimeout()
        SaltIMApplication.instance.stanzaSender?.release()
        SaltIMApplication.instance.stanzaSender = null
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    @Test
    fun openingTheAppConnectsAndAnnouncesIt() {
        PortalDevice.signIn("111111")
        EventBus.getDefault().register(this)
        // What Android does before the application starts: the manifest's startup provider (process lifecycle).
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        screen = Robolectric.buildActivity(MainActivity::class.java).setup()

        val holder = SaltIMApplication.instance.xmppConnectionService
        PortalDevice.awaitOnMain { holder.isConnected && announced }
        assertEquals("alice@localhost", holder.connection!!.user.asBareJid().toString())
    }
}
