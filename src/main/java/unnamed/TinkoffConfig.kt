package unnamed

/** The login service's client settings, placeholders a deployer replaces. */
object TinkoffConfig {
    const val clientId = "CLIENT_ID_PLACEHOLDER"
    const val clientSecret = "CLIENT_SECRET_PLACEHOLDER"
}
