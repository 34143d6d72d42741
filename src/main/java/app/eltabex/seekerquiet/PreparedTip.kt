package app.eltabex.seekerquiet

/**
 * A serialized tip transaction ready for the wallet, and whether it also
 * creates the recipient's token account.
 */
data class PreparedTip(
    val transaction: ByteArray,
    val recipientAtaCreated: Boolean,
)
