package client

import net.openid.appauth.ClientSecretBasic

/**
 * How the app authenticates itself at iManage's token endpoint: HTTP Basic with its client id and
 * the client secret [clientSecret].
 */
class AuthConfig(clientSecret: String) : ClientSecretBasic(clientSecret)
