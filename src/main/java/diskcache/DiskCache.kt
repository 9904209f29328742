package diskcache

import android.os.StatFs
import kotlinx.coroutines.Dispatchers
import okio.FileSystem as LocalFileSystem
import okio.FileSystem as StorageFileSystem
import okio.Path as StoragePath
import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher

interface DiskCache {
    fun getFileSystem(): StorageFileSystem

    /** Returns a snapshot of the entry for [key]. */
    fun get(key: String): LruDiskCache.EntrySnapshot

    /** Returns an editor for the entry for [key]. */
    fun edit(key: String): LruDiskCache.EntryEditor?

    class Builder {
        var directory: StoragePath? = null
        val fileSystem: LocalFileSystem = StorageFileSystem.SYSTEM
        val maxSizePercent: Double = 0.02 // 2%.
        val minSize: Long = 10L * 1024 * 1024 // 10 MiB
        val maxSize: Long = 250L * 1024 * 1024 // 250 MiB

        val dispatcher: CoroutineDispatcher = Dispatchers.IO

        fun build(): LruDiskCache {
            // A cache directory must be set before building.
            val directory = directory ?: throw IllegalStateException("directory == null")

            // The size is a share of the directory's volume, kept between minSize and maxSize.
            val maxSize: Long = when {
                // A maxSizePercent of zero or less gives a maximum size of 0.
                maxSizePercent > 0 -> try {
                    // StatFs needs an existing path. mkdir() creates only the last directory
                    // level.
                    val stats = StatFs(directory.toFile().apply { mkdir() }.absolutePath)
                    // Example: 2% of a 64 GiB volume is about 1.28 GiB, clamped to 250 MiB. 2% of
                    // 200 MiB is 4 MiB, raised to 10 MiB.
                    val size = maxSizePercent * stats.blockCountLong * stats.blockSizeLong
                    size.toLong().coerceIn(minSize, this.maxSize)
                } catch (e: Exception) {
                    // If the volume can't be measured, the cache falls back to minSize.
                    minSize
                }
                else -> 0
            }

            return LruDiskCache(
                    maxSize = maxSize,
                    directory = directory,
                    fileSystem = fileSystem,
                    dispatcher = dispatcher
            )
        }
    }

    /**
     * A snapshot of the values for an entry.
     */
    interface Snapshot : Closeable {
        val metadata: StoragePath
        val data: StoragePath
        fun edit(): LruDiskCache.EntryEditor
    }
}
