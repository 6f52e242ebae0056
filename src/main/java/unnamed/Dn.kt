package unnamed

/** The payment terminal's settings (res/values/terminal_login_settings.xml): [i] terminal key, [h] public key. */
object Dn {
    val i = R.string.tpay_terminal_key
    val h = R.string.tpay_public_key
}
