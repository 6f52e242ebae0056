package unnamed

/** Resources of the login: where the login service sends the user back (res/values/login_settings.xml). */
object TinkoffRes {
    val redirectUriId = R.string.tinkoff_redirect_uri
}
