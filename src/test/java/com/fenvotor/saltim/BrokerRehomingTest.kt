package com.fenvotor.saltim

import android.preference.PreferenceManager
import app.xmpp.support.LocalUserIdentity
import calls.events.actions.SyncRequestEvent
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Contact
import config.PortalConfig
import config.RuntimeConfig
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A request for the broker's details of a profile (the sticky event the application listens for) loads
 * that profile's hosts from the broker's meta.json into PortalConfig and moves the account's and the stored JIDs to the new home.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class BrokerRehomingTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    @Test
    fun rehomingLoadsTheProfilesHostsAndMovesStoredJids() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broker_host", "localhost:8443").commit()
        PortalDevice.signIn("111111")
        // The device's previous home.
        PortalConfig.init(RuntimeConfig("ACME", "old-portal.example", "old.example", "old.example", null, null,
            "old.example", null, null, null, listOf("old-pin")), app)
        LocalUserIdentity.jid = "alice@old.example"
        AppDatabase.getContactDao().insert(Contact().apply { jid = "bob@old.example"; name = "Bob" })

        EventBus.getDefault().postSticky(SyncRequestEvent("ACME"))
        try {
            PortalDevice.awaitOnMain { AppDatabase.getContactDao().loadAll().single().jid == "bob@localhost" }
        } finally {
            EventBus.getDefault().removeStickyEvent(SyncRequestEvent::class.java)
        }

        assertEquals(listOf("localhost:8443", "localhost", "localhost"),
            listOf(PortalConfig.portalHost, PortalConfig.getXmppHost(), PortalConfig.xmppDomain))
        assertEquals(1, PortalConfig.spkis!!.size)
        assertEquals("alice@localhost", LocalUserIdentity.jid)
    }
}
