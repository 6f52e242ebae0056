package unnamed

/** The payment terminal's settings, placeholders a deployer replaces. */
object AcquiringConfig {
    const val terminalKey = "TERMINAL_KEY_PLACEHOLDER"
    const val publicKey = "PUBLIC_KEY_PLACEHOLDER"
}
