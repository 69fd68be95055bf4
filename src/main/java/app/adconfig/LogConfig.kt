package app.adconfig

/**
 * The app's start-up settings handed to AppHolder.init; isDebug turns on debug logging in every
 * SDK the app starts.
 */
class LogConfig(val isDebug: Boolean)
