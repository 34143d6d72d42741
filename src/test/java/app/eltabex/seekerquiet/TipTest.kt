package app.eltabex.seekerquiet

import androidx.activity.Backports
import androidx.core.widget.doAfterTextChanged
import com.funkatronics.encoders.Base58
import com.solana.mobilewalletadapter.clientlib.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper

fun open(): MainActivity {
  System.setProperty("seekerquiet.rpc", RpcNode.url)
  return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The start, no test: prints the screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() = open().run { println("${List(token.count, token::getItemAtPosition)} [${amount.hint}] [${send.text}] [${status.text}]") }
}

@RunWith(RobolectricTestRunner::class)
class TipTest {
  private fun tip(token: Int, amount: String, installed: Boolean = true, approving: Boolean = true) = mutableListOf<String>().also { shown ->
    StandInWallet.installed = installed
    StandInWallet.approving = approving
    open().run {
      status.doAfterTextChanged { shown += "$it" }
      this.token.setSelection(token)
      this.amount.setText(amount)
      send.performClick()
      // Pumps the main looper for up to about 5 seconds while the button stays disabled, so work
      // queued on the main thread runs before the statuses are read.
      repeat(500) { if (!send.isEnabled) Thread.sleep(10).also { idleMainLooper() } }
    }
  }

  /**
   * Dropping 101 bytes (1 signature count, 64 signature, 4 header, 32 payer key) starts the list
   * at the second account key.
   */
  private fun sent(shown: List<String>) = RpcNode.transactions[shown.last().removePrefix("Confirmed: ")]!!.drop(101)

  @Test
  fun screenSendsSolTip() {
    val sent = sent(tip(0, "0.25"))
    assertEquals(Base58.decode(TipConfig.RECIPIENT).asList(), sent.take(32))
    // 0.25 SOL is 250000000 lamports, whose little-endian bytes read -128, -78, -26, 14 as signed
    // bytes.
    assertEquals(listOf<Byte>(1, 2, 2, 0, 1, 12, 2, 0, 0, 0, -128, -78, -26, 14, 0, 0, 0, 0), sent.takeLast(18))
  }

  @Test
  fun screenSendsUsdcTipCreatingTheRecipientAccountOnlyWhenMissing() {
    val shown = tip(1, "1.5")
    assertTrue(shown[1].endsWith("account."))
    // 1.5 USDC is 1500000 units, bytes 96, -29, 22; the create instruction's 11 bytes come before
    // the 17-byte transfer.
    assertEquals(listOf<Byte>(2, 7, 6, 0, 2, 5, 3, 6, 4, 1, 1, 4, 4, 1, 3, 2, 0, 10, 12, 96, -29, 22, 0, 0, 0, 0, 0, 6), sent(shown).takeLast(28))
    // With an account at this address, the second tip skips the create step and shows the plain
    // prompt.
    RpcNode.accounts["aPf5sExn4TfsaLgjPXkBLucQC5SBop8UHMpiuwnoqy9"] = org.json.JSONObject("{owner:x,lamports:1,executable:false,data:['']}")
    assertEquals("Approve in your wallet.", tip(1, "1.5")[1])
  }

  @Test
  fun screenRefusesAndFails() {
    assertEquals(listOf("Enter an amount above zero."), tip(0, ""))
    assertEquals(listOf("USDC has at most 6 decimals."), tip(1, "0.0000001"))
    assertEquals("No compatible Solana wallet was found.", tip(0, "1", installed = false).last())
    assertEquals("Cancelled.", tip(0, "1", approving = false).last())
  }

  @Test
  fun closeResourceAndSetOf(): Unit = with(Backports) {
    var closed = false
    closeResource(AutoCloseable { closed = true })
    val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
    closeResource(executor)
    assertTrue(closed && executor.isTerminated)
    assertThrows(IllegalArgumentException::class.java) { closeResource(Any()) }
    assertThrows(IllegalArgumentException::class.java) { setOf(1, 1) }
  }
}
