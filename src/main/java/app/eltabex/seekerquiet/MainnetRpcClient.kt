/*
 * Sends Solana JSON-RPC calls over HTTP on the IO dispatcher and unpacks the result's value field
 * into account data, a blockhash or a confirmation verdict.
 */
package app.eltabex.seekerquiet

import android.util.Base64
import java.net.URL
import kotlinx.coroutines.*
import org.json.*

/** Solana JSON-RPC to seekerquiet.rpc, else to mainnet. */
class MainnetRpcClient {
  private val url = URL(System.getProperty("seekerquiet.rpc") ?: "https://api.mainnet-beta.solana.com")

  private suspend fun value(method: String, vararg params: Any) = withContext(Dispatchers.IO) {
    JSONObject(url.openConnection().run {
      doOutput = true
      setRequestProperty("Content-Type", "application/json")
      outputStream.use { it.write("""{"jsonrpc":"2.0","id":1,"method":"$method","params":${JSONArray(params)}}""".toByteArray()) }
      inputStream.reader().readText()
    }).getJSONObject("result")["value"]
  }

  // A missing account comes back as JSON null, which the safe cast turns into null.
  suspend fun getAccountInfo(address: String) = (value("getAccountInfo", address, JSONObject("{encoding:base64}")) as? JSONObject)?.run {
    RpcAccount(getString("owner"), Base64.decode(getJSONArray("data").getString(0), 0), getBoolean("executable"), getLong("lamports"))
  }

  suspend fun getLatestBlockhash() = (value("getLatestBlockhash") as JSONObject).getString("blockhash")

  // Polls at most 30 times, a second apart: an unknown signature keeps polling, an error gives
  // false, any status past processed gives true, and 30 polls without either give false.
  suspend fun awaitConfirmation(signature: String): Boolean {
    repeat(30) {
      (value("getSignatureStatuses", JSONArray().put(signature)) as JSONArray).optJSONObject(0)?.run {
        if (!isNull("err")) return false
        if (getString("confirmationStatus") != "processed") return true
      }
      delay(1000)
    }
    return false
  }
}
