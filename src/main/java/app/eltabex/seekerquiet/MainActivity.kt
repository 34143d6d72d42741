package app.eltabex.seekerquiet

import android.os.Bundle
import android.widget.*
import androidx.activity.ComponentActivity

/** The tip screen. */
class MainActivity : ComponentActivity(), SolanaTipClient.Callback {
  lateinit var token: Spinner
  lateinit var amount: TextView
  lateinit var send: Button
  lateinit var status: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val client = SolanaTipClient(this)
    token = Spinner(this)
    token.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, TipConfig.tokens.map { it.symbol })
    amount = EditText(this)
    amount.hint = "Amount"
    send = Button(this)
    send.text = "Send tip"
    send.setOnClickListener { client.sendTip("${token.selectedItem}", "${amount.text}", this) }
    status = TextView(this)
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
  override fun onSuccess(signature: String, confirmed: Boolean) {
    status.text = (if (confirmed) "Confirmed: " else "Not yet confirmed: ") + signature
  }
  override fun onFailure(message: String) { status.text = message }
  override fun onFinished() { send.isEnabled = true }
}
