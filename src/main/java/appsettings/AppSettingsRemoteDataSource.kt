package appsettings

import account.SaltAccountService
import com.fenvotor.saltim.api.datasource.BaseDataSource
import network.api.AvatarUpdateApi

/**
 * The portal's app-settings endpoint (PUT /api3/im/<user id>/app_settings), addressed by the
 * signed-in account's user id.
 */
class AppSettingsRemoteDataSource(
    val avatarUpdateApi: AvatarUpdateApi,
    val accountStore: SaltAccountService
) : BaseDataSource()
