/*
 * Sets the setup-complete flag and a seven-day retention period in the default preferences. It
 * inserts one message and one call record dated eight days ago, and one of each dated now. It then
 * installs the startup provider and starts MainActivity, so the app comes to the foreground. Only
 * the recent message and call may remain.
 */
package com.fenvotor.saltim

import android.preference.PreferenceManager
import androidx.startup.InitializationProvider
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.CallRecord
import com.fenvotor.saltim.db.Message2
import com.fenvotor.saltim.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import java.util.concurrent.TimeUnit

/** With an auto-delete period set, coming to the foreground deletes messages and calls older than it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class AutoDeleteTest {

    @Test
    fun foregroundDeletesWhatIsOlderThanTheRetentionPeriod() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("setup_complete", true)
            .putString("retention_period", TimeUnit.DAYS.toSeconds(7).toString()) // as the auto-delete setting stores it
            .commit()
        // Eight days ago is one day past the seven-day period (604800 seconds), so these rows fall
        // clearly on the delete side while the recent ones are zero days old.
        val old = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
        val recent = Date()
        // Each label is also the body and call_id, so the final lists show by name which rows
        // survived.
        listOf("old" to old, "recent" to recent).forEach { (text, time) ->
            AppDatabase.getMessageDao().insert(Message2().apply {
                body = text; packet_id = "p-$text"; correlation_id = "c-$text"; related_jid = "bob@localhost"
                handle = "bob@localhost"; created_time = time; composed_time = time; sent_time = time
            })
            AppDatabase.getCallDao().insert(CallRecord().apply { call_id = text; contact_jid = "bob@localhost"; date = time })
        }

        // Android installs the manifest's providers (androidx.startup: ProcessLifecycleOwner); Robolectric doesn't.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.buildActivity(MainActivity::class.java).setup() // the app comes to the foreground

        // The check follows setup directly with no waiting, so the deletion must be finished by
        // the time setup returns.
        assertEquals(listOf("recent"), AppDatabase.getMessageDao().loadAll().map { it.body })
        assertEquals(listOf("recent"), AppDatabase.getCallDao().loadAll().map { it.call_id })
    }
}
