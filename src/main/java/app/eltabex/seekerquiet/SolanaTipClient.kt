/*
 * Validates a tip request, then opens a Mobile Wallet Adapter session on mainnet, builds the tip
 * transaction for the wallet's first authorized account and asks the wallet to sign and send it.
 * Once the wallet returns a signature, it waits for confirmation over RPC. Progress flows out
 * through Callback, and the inFlight flag keeps a second send from starting while one is running.
 */
package app.eltabex.seekerquiet

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.funkatronics.encoders.Base58
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionParams
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Sends tips through any Solana Mobile compatible wallet app.
 */
class SolanaTipClient(private val activity: ComponentActivity) {

    /**
     * Validation failures call only onFailure. After launch, onPreparing comes first and
     * onFinished always comes last, from the finally block.
     */
    interface Callback {
        fun onPreparing()
        fun onAwaitingSignature(recipientAtaCreated: Boolean)
        fun onCancelled()
        fun onSuccess(signature: String, confirmed: Boolean)
        fun onFailure(message: String)
        fun onFinished()
    }

    private val rpc = MainnetRpcClient()
    private val sender = ActivityResultSender(activity)
    private val walletAdapter = MobileWalletAdapter(
        connectionIdentity = ConnectionIdentity(
            identityUri = Uri.parse("https://seekerquiet.example"),
            iconUri = Uri.parse("/icon.png"),
            identityName = "Seeker Quiet"
        )
    ).apply {
        blockchain = Solana.Mainnet
    }
    /**
     * When true, sendTip returns at once and calls no callback at all.
     */
    private var inFlight = false

    fun sendTip(symbol: String, amount: String, callback: Callback) {
        if (inFlight) return

        // An IllegalArgumentException from requireToken becomes a fixed message, so the raw
        // exception text never reaches the user.
        val token = try {
            TipConfig.requireToken(symbol)
        } catch (e: IllegalArgumentException) {
            callback.onFailure("Unsupported token.")
            return
        }
        val amountError = TipConfig.validateAmount(token, amount)
        if (amountError != null) {
            callback.onFailure(amountError)
            return
        }

        // This is set only after validation passes, so a rejected input never blocks later
        // attempts.
        inFlight = true
        callback.onPreparing()

        // The wallet transact, the network calls and the confirmation wait all
        // run in the activity's lifecycle scope, so they are cancelled when the
        // activity is destroyed.
        activity.lifecycleScope.launch {
            try {
                // The block runs after the wallet authorizes. The signature bytes it returns
                // become the payload of TransactionResult.Success.
                val result = walletAdapter.transact(sender) { authResult ->
                    val account = authResult.accounts.firstOrNull()
                        ?: throw TipException("The wallet did not provide an account.")

                    val prepared = TipTransactionBuilder.prepare(
                        account.publicKey,
                        token,
                        amount,
                        rpc
                    )
                    // This is posted with runOnUiThread. recipientAtaCreated lets the UI say that
                    // the recipient's token account will also be created.
                    activity.runOnUiThread { callback.onAwaitingSignature(prepared.recipientAtaCreated) }

                    val response = signAndSendTransactions(
                        transactions = arrayOf(prepared.transaction),
                        params = TransactionParams(
                            minContextSlot = null,
                            commitment = "confirmed",
                            skipPreflight = false,
                            maxRetries = 3,
                            waitForCommitmentToSendNextTransaction = true
                        )
                    )
                    // Only one transaction is sent, so only the first signature matters.
                    response.signatures.firstOrNull()
                        ?: throw TipException("The wallet returned no transaction signature.")
                }

                when (result) {
                    is TransactionResult.Success -> {
                        // The raw signature bytes are encoded to Base58 before the RPC lookup and
                        // before the UI sees them.
                        val signature = Base58.encodeToString(result.payload)
                        // Confirmation happens here rather than in the UI.
                        val confirmed = rpc.awaitConfirmation(signature)
                        callback.onSuccess(signature, confirmed)
                    }
                    is TransactionResult.NoWalletFound ->
                        callback.onFailure("No compatible Solana wallet was found.")
                    is TransactionResult.Failure ->
                        if (result.isCancellation()) callback.onCancelled()
                        else callback.onFailure(result.message.cleanMessage())
                }
            } catch (error: TipException) {
                // TipException messages are meant for users, but they still pass through
                // cleanMessage.
                callback.onFailure(error.message.cleanMessage())
            } catch (error: Exception) {
                // Any other exception, coroutine cancellation included, gets the generic message.
                callback.onFailure("The tip could not be sent. Please try again.")
            } finally {
                // The flag is cleared before onFinished, so code in that callback can start a new
                // tip.
                inFlight = false
                callback.onFinished()
            }
        }
    }

    private fun TransactionResult.Failure<*>.isCancellation(): Boolean {
        // Both messages are lowercased and searched for substrings. For example, "User declined
        // request" matches "declin" and counts as a cancellation.
        val text = (message + " " + e.message).lowercase(Locale.ROOT)
        return text.contains("cancel") ||
            text.contains("interrupt") ||
            text.contains("not authorize") ||
            text.contains("not signed") ||
            text.contains("declin") ||
            text.contains("reject")
    }

    private fun String?.cleanMessage(): String {
        val text = this?.trim().orEmpty()
        // A null, blank or over-140-character message falls back to the generic text. For example,
        // a 200-character stack message is replaced.
        return if (text.isBlank() || text.length > 140) "The tip could not be sent. Please try again." else text
    }
}
