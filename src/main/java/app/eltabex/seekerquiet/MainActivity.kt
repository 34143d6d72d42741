/*
 * Builds a one-column tip screen in code and hands each send press to SolanaTipClient with the
 * chosen token symbol and the amount text as typed, passing itself as the callback. The callbacks
 * only change views: onPreparing disables the button and onFinished enables it again, so repeated
 * presses are blocked until the client reports it is done.
 */
package app.eltabex.seekerquiet

import android.os.Bundle
import android.widget.*
import androidx.activity.ComponentActivity

/** The tip screen. */
class MainActivity : ComponentActivity(), SolanaTipClient.Callback {
  /**
   * Each view is built lazily on first use in onCreate, because a field initializer runs in the
   * constructor, before the activity has a base context to give the views.
   */
  val token by lazy { Spinner(this) }
  val amount by lazy { EditText(this) }
  val send by lazy { Button(this) }
  val status by lazy { TextView(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val client = SolanaTipClient(this)
    token.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, TipConfig.tokens.map { it.symbol })
    amount.hint = "Amount"
    send.text = "Send tip"
    send.setOnClickListener { client.sendTip("${token.selectedItem}", "${amount.text}", this) }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      listOf(token, amount, send, status).forEach(::addView)
    })
  }

  override fun onPreparing() {
    send.isEnabled = false
    status.text = "Preparing…"
  }

  override fun onAwaitingSignature(recipientAtaCreated: Boolean) {
    status.text = "Approve in your wallet." + if (recipientAtaCreated) " It creates the recipient's token account." else ""
  }

  override fun onCancelled() { status.text = "Cancelled." }
  override fun onSuccess(signature: String, confirmed: Boolean) { status.text = (if (confirmed) "Confirmed: " else "Not yet confirmed: ") + signature }
  override fun onFailure(message: String) { status.text = message }
  override fun onFinished() { send.isEnabled = true }
}
