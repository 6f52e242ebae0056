package unnamed

/** The payment terminal's settings, placeholders a deployer replaces: [i] terminal key, [h] public key. */
object Dn {
    const val i = "TERMINAL_KEY_PLACEHOLDER"
    const val h = "PUBLIC_KEY_PLACEHOLDER"
}
