/*
 * Bundles the last-active API and device service, gaining getResult from BaseDataSource.
 */
package lastactive

import com.fenvotor.saltim.api.datasource.BaseDataSource
import network.api.LastActiveApi
import services.DeviceService

class LastActiveRemoteDataSource(
  val lastActiveAPI: LastActiveApi,
  val deviceService: DeviceService
) : BaseDataSource() {}
