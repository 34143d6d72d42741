// Stand-ins: the Mobile Wallet Adapter client, a wallet app (an Ed25519 key), the Solana RPC node.
package com.solana.mobilewalletadapter.clientlib

import com.funkatronics.encoders.Base58
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.*
import kotlinx.coroutines.*
import org.json.*

class ActivityResultSender(activity: Any)
class ConnectionIdentity(identityUri: Any, iconUri: Any, identityName: String)
enum class Solana { Mainnet }
class TransactionParams(minContextSlot: Int?, commitment: String, skipPreflight: Boolean, maxRetries: Int, waitForCommitmentToSendNextTransaction: Boolean)
class Account(val publicKey: ByteArray)
class AuthorizationResult(val accounts: List<Account>)
class SignAndSendResult(val signatures: List<ByteArray>)

sealed class TransactionResult<T> {
  class Success<T>(val payload: T) : TransactionResult<T>()
  class NoWalletFound<T> : TransactionResult<T>()
  class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
}

object StandInWallet {
  var installed = true
  var approving = true
  val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
}

class MobileWalletAdapter(connectionIdentity: ConnectionIdentity) {
  var blockchain = Solana.Mainnet

  fun signAndSendTransactions(transactions: Array<ByteArray>, params: TransactionParams) = SignAndSendResult(transactions.map {
    RpcNode.send(Signature.getInstance("Ed25519").run { initSign(StandInWallet.keys.private); update(it, 65, it.size - 65); sign() }.copyInto(it.copyOf(), 1))
  })

  suspend fun <T> transact(sender: ActivityResultSender, block: suspend MobileWalletAdapter.(AuthorizationResult) -> T) = withContext(Dispatchers.IO) {
    if (!StandInWallet.installed) TransactionResult.NoWalletFound()
    else if (!StandInWallet.approving) TransactionResult.Failure("The user declined.", Exception())
    else try { TransactionResult.Success(block(AuthorizationResult(listOf(Account(StandInWallet.keys.public.encoded.copyOfRange(12, 44)))))) }
    catch (e: RpcNode.Refused) { TransactionResult.Failure(e.message!!, e) }
  }
}

// The RPC node: JSON-RPC on 127.0.0.1, started on first use.
object RpcNode {
  val accounts = HashMap<String, JSONObject>()
  val transactions = HashMap<String, ByteArray>() // by signature
  val blockhashes = HashSet<List<Byte>>()
  class Refused(message: String) : Exception(message)

  val url by lazy {
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
      createContext("/") {
        val request = JSONObject(it.requestBody.reader().readText())
        val param = request.getJSONArray("params").opt(0)
        // Any method other than the two above is answered as a signature status, and a recorded
        // signature is reported as confirmed at once, with no err field; a Solana node answers by
        // method name, and its results also carry a context.
        val value = when (request["method"]) {
          "getAccountInfo" -> accounts[param]
          "getLatestBlockhash" -> JSONObject().put("blockhash", Base58.encodeToString(SecureRandom.getSeed(32).also { blockhashes += it.asList() }))
          else -> JSONArray().put(JSONObject("{confirmationStatus:confirmed}").takeIf { transactions.containsKey((param as JSONArray)[0]) })
        }
        it.sendResponseHeaders(200, 0)
        it.responseBody.use { body -> body.write("""{"id":${request["id"]},"result":{"value":$value}}""".toByteArray()) }
      }
      start()
      "http://127.0.0.1:${address.port}"
    }
  }

  // sendTransaction: refuses a blockhash it did not issue, else records the transaction.
  fun send(signed: ByteArray) = signed.copyOfRange(1, 65).also {
    // Only the blockhash is checked here, whereas a Solana node also verifies the signatures.
    if (signed.drop(signed[68] * 32 + 69).take(32) !in blockhashes) throw Refused("Blockhash not found")
    transactions[Base58.encodeToString(it)] = signed
  }
}
