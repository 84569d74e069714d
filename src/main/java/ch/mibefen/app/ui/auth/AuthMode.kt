package ch.mibefen.app.ui.auth

/** Sign in vs create-account form states on the login screen. */
enum class AuthMode { SignIn, SignUp }
