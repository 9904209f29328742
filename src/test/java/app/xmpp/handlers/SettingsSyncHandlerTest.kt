package app.xmpp.handlers

import app.dimens.AppComponent
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import extensions.SettingsEvent
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

/**
 * The portal's settings event reaching the connected app makes it say hello, and the app settings the
 * portal answers with (here auto-burn turned off from the account's settings page) are stored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SettingsSyncHandlerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = SaltIMApplication.instance
    private var server: XMPPTCPConnection? = null

    @After
    fun release() {
        server?.disconnect()
        app.stanzaSender?.release()
        app.stanzaSender = null
    }

    @Test
    fun aSettingsEventBringsTheNewSettingsIn() {
        PortalDevice.signIn("111111")
        // Auto-burn turned off from the account's settings page; this device still has its old delay.
        SettingsStore.setString("burn_settings", "-1")
        runBlocking { (app.generatedComponent() as AppComponent).appSettingsRepository.postAppSettings("now") }
        SettingsStore.setString("burn_settings", "5")
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()
        PortalDevice.awaitOnMain { app.xmppConnectionService.isConnected }

        // What the portal sends when the account's settings change.
        server = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost").setHost("localhost")
            .setPort(5222).setUsernameAndPassword("bob", "bob-secret-2")
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build()).apply { connect().login() }
        server!!.sendStanza(server!!.stanzaFactory.buildMessageStanza().to(JidCreate.from("alice@localhost"))
            .addExtension(SettingsEvent("settings-updated", Date())).build())

        PortalDevice.awaitOnMain { SettingsStore.getString("burn_settings", null) == "-1" }
    }
}
