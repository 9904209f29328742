/*
 * Puts three files in app storage: two named by a random UUID with .jpg and one with a fixed name.
 * Only one UUID file gets an attachment row. The worker is enqueued through WorkManager and the
 * test polls its state for up to 20 seconds. It then expects success, the referenced file kept,
 * the unreferenced UUID file deleted and the other file untouched.
 */
package com.fenvotor.saltim.workers

import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenvotor.saltim.SaltIMApplication
import com.fenvotor.saltim.TestSaltIMApplication
import com.fenvotor.saltim.db.AppDatabase
import com.fenvotor.saltim.db.Attachment
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The attachment cleaner, run by WorkManager with the application's worker factory: stored
 * attachment files that no attachment row points at go; the rest stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestSaltIMApplication::class)
class AttachmentCleanupWorkerTest {

    @Test
    fun removesOnlyStoredFilesNoAttachmentUses() {
        val app = RuntimeEnvironment.getApplication()
        val kept = File(app.filesDir, UUID.randomUUID().toString() + ".jpg").apply { writeText("kept") }
        val unused = File(app.filesDir, UUID.randomUUID().toString() + ".jpg").apply { writeText("unused") }
        // Its name is not a UUID, so the cleaner must leave it alone even though no row uses it.
        val other = File(app.filesDir, "settings.dat").apply { writeText("not an attachment") }
        AppDatabase.getAttachmentDao().insert(Attachment().apply { local_path = kept.absolutePath })

        val request = OneTimeWorkRequest.Builder(AttachmentCleanupWorker::class.java).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        val end = System.currentTimeMillis() + 20_000
        // get() blocks on the future for the info. The loop ends when the state is finished or the
        // deadline passes, whichever comes first.
        while (workManager.getWorkInfoById(request.id).get()?.state?.isFinished != true && System.currentTimeMillis() < end) {
            // WorkManager starts the worker from the main thread, which is this test's thread.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads time to run between idles.
            Thread.sleep(50)
        }

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()!!.state)
        assertTrue(kept.exists())
        assertFalse(unused.exists())
        assertTrue(other.exists())
    }
}
