/*
 * Builds an unsigned legacy Solana transaction that moves the tip to the recipient. SOL goes by a
 * System transfer; a token goes by TransferChecked between associated token accounts, preceded by
 * a create instruction when the RPC finds no recipient account. The header counts and instruction
 * indexes must match the keys list, since each instruction names accounts by their position in it.
 */
package app.eltabex.seekerquiet

import com.funkatronics.encoders.Base58
import java.math.BigInteger
import java.math.BigInteger.ONE
import java.security.MessageDigest

/** The tip as a legacy Solana transaction with one signature slot for the wallet. */
object TipTransactionBuilder {
  private const val SYSTEM = "11111111111111111111111111111111"
  private const val TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"
  private const val ASSOCIATED_TOKEN = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL"
  private val P = ONE.shiftLeft(255) - 19.toBigInteger()
  private val D = (-121665).toBigInteger() * 121666.toBigInteger().modInverse(P)

  suspend fun prepare(owner: ByteArray, token: TipConfig.Token, amount: String, rpc: MainnetRpcClient): PreparedTip {
    // 0.25 SOL at 9 decimals gives 250000000, stored little-endian; longValueExact throws if
    // digits remain after the point or the value overflows a Long.
    val units = le(amount.toBigDecimal().movePointRight(token.decimals).longValueExact())
    val payer = Base58.encodeToString(owner)
    val to = TipConfig.RECIPIENT
    val mint = token.mint
    // Keys: payer, written, readOnly. Instructions: count; program, accounts, data.
    val (keys, readOnly, instructions) = if (mint == null) {
      Triple(listOf(payer, to, SYSTEM), 1, byteArrayOf(1, 2, 2, 0, 1, 12) + le(2).copyOf(4) + units)
    } else {
      val toAta = ata(to, mint)
      val tokenKeys = listOf(payer, ata(payer, mint), toAta, mint, TOKEN)
      // TransferChecked runs program 4 on payer ATA 1, mint 3, recipient ATA 2 and owner 0, with
      // data tag 12, the amount and the decimals.
      val transfer = byteArrayOf(4, 4, 1, 3, 2, 0, 10, 12) + units + token.decimals.toByte()
      if (rpc.getAccountInfo(toAta) != null) Triple(tokenKeys, 2, byteArrayOf(1) + transfer)
      else Triple(tokenKeys + listOf(to, SYSTEM, ASSOCIATED_TOKEN), 5, byteArrayOf(2, 7, 6, 0, 2, 5, 3, 6, 4, 1, 1) + transfer)
    }
    val message = byteArrayOf(1, 0, readOnly.toByte(), keys.size.toByte()) + keys.flatMap { Base58.decode(it).asList() } +
      Base58.decode(rpc.getLatestBlockhash()) + instructions
    // A signature count of 1 and 64 zero bytes leave one slot for the wallet; the flag is true
    // only when the message has two instructions, which means the create step is included.
    return PreparedTip(byteArrayOf(1) + ByteArray(64) + message, instructions[0] > 1)
  }

  private fun le(value: Long) = ByteArray(8) { (value shr 8 * it).toByte() }

  // The first program-derived address off the ed25519 curve: x² = (y² - 1) / (d·y² + 1) has no root.
  private fun ata(wallet: String, mint: String) = Base58.encodeToString((255 downTo 0).asSequence().map {
    MessageDigest.getInstance("SHA-256").run {
      listOf(wallet, TOKEN, mint).forEach { update(Base58.decode(it)) }
      digest(byteArrayOf(it.toByte()) + Base58.decode(ASSOCIATED_TOKEN) + "ProgramDerivedAddress".toByteArray())
    }
  }.first {
    val y = BigInteger(1, it.reversedArray()).clearBit(255)
    ((y * y - ONE) * (D * y * y + ONE).modInverse(P)).mod(P).modPow(P.shiftRight(1), P) > ONE
  })
}
