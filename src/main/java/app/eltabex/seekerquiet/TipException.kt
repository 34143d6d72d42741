package app.eltabex.seekerquiet

/** A tip failure whose message is meant to be shown to the user. */
class TipException(message: String, cause: Throwable? = null) : Exception(message, cause)
