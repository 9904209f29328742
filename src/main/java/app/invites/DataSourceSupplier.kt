package app.invites

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.FileDataSource

/** Hands the already opened [FileDataSource] to whoever asks for a data source. */
class DataSourceSupplier(private val dataSource: FileDataSource): DataSource.Factory, () -> Any {
    override fun invoke():Any = dataSource
    /**
     * Every call returns this same opened instance; no new source is created.
     */
    override fun createDataSource(): DataSource = dataSource
}
