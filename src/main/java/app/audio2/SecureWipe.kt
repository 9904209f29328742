package app.audio2

import android.content.Context
import com.fenvotor.saltim.SaltIMApplication
import timber.log.Timber
import java.io.File

/**
 * Deletes everything the app keeps on the device: its databases, files (attachments, keys),
 * cache and preferences. Used for the duress PIN and after too many wrong PINs.
 */
object SecureWipe {

    @JvmStatic
    fun wipe() {
        val context: Context = SaltIMApplication.instance.applicationContext
        Timber.w("Wiping all local data")
        context.databaseList().forEach { context.deleteDatabase(it) }
        deleteContents(context.filesDir)
        deleteContents(context.cacheDir)
        context.getExternalFilesDir(null)?.let { deleteContents(it) }
        // The preference files are cleared through their editors, so open instances see it too.
        File(context.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach {
            context.getSharedPreferences(it.name.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    private fun deleteContents(dir: File) {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
