/*
 * Stores an outgoing broadcast edit and records it as unsent, then creates and connects the app's
 * stanza sender. It waits until the unsent-edits set in the default preferences is empty. Then it
 * reads the portal servers' state file to check that the edit arrived under its correlation id
 * with its headline and type. The servers start once for the class, before any sign-in needs them.
 */
package broadcast

import android.preference.PreferenceManager
import com.fenvotor.saltim.PortalDevice
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.SettingsStore
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.BroadcastMessage
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date
import java.util.UUID

/** An edit of a post that the portal refused is sent again once the app has connected. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class SendUnsentEditsCoroutineTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = PortalDevice.startServers()
    }

    private val app get() = SaltIMApplication.instance

    @Test
    fun aRefusedEditGoesOutAfterTheNextConnect() {
        // One random value serves as both packet id and correlation id, so the portal's entry can
        // be looked up by it and no earlier run's entry can match.
        val corr = UUID.randomUUID().toString()
        PortalDevice.signIn("111111")
        // Alice's edit, as the refused send left it: stored, and its packet id among the unsent edits.
        val edit = BroadcastMessage().apply {
            packetId = corr; correlationId = corr; groupJid = "acme-news"; headline = "Fire drill moved to 4"; description = ""
            severity = 0; sender = "alice@localhost"; type = "Update"; outgoing = true; createdAt = Date(); sentAt = Date()
        }
        AppDatabase.getBroadcastMessageDao().insert(edit)
        SettingsStore.addUnsentEditedBc(edit)

        // The sender must exist before connectAsync; the !! fails the test if it is still null.
        app.initStanzaSender()
        app.stanzaSender!!.connectAsync()

        PortalDevice.awaitOnMain {
            // The !! turns a missing key into a failure rather than an empty set, so only an
            // emptied set ends the wait.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getStringSet("unsent_edited_bcs", null)!!.isEmpty()
        }
        val onPortal = JSONObject(File("target/servers/portal-state.json").readText()).getJSONObject("broadcasts")
            .getJSONObject("acme-news").getJSONObject(corr)
        // The alert only has to contain the headline, and on failure the assertion's message shows
        // the whole alert.
        assertTrue(onPortal.getString("alert"), onPortal.getString("alert").contains("Fire drill moved to 4"))
        assertTrue(onPortal.getString("msgType") == "Update")
    }
}
