package unnamed

/** The login service's client settings (res/values/terminal_login_settings.xml). */
object TinkoffConfig {
    val clientId = R.string.tinkoff_client_id
    val clientSecret = R.string.tinkoff_client_secret
}
