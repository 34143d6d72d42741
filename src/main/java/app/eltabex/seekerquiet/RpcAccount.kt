package app.eltabex.seekerquiet

/**
 * An account as returned by the RPC node.
 */
data class RpcAccount(
    val owner: String,
    val data: ByteArray,
    val executable: Boolean,
    val lamports: Long,
)
