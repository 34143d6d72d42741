/*
 * Holds the offered tokens, where a null mint means native SOL, and checks typed amounts.
 */
package app.eltabex.seekerquiet

/** The tip tokens, the recipient and the amount rules. */
object TipConfig {
  class Token(val symbol: String, val mint: String?, val decimals: Int)

  const val RECIPIENT = "mBKqcnGotbsSb5vNrdyhzZ5EhqZdids9QYiTRckvi7v" // a placeholder
  val tokens = listOf(Token("SOL", null, 9), Token("USDC", "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v", 6))

  fun requireToken(symbol: String) = requireNotNull(tokens.find { it.symbol == symbol })

  /**
   * Gives a message, or null when valid; "0.0000001" USDC has scale 7, above 6 decimals, while
   * "1.50" strips to scale 1.
   */
  fun validateAmount(token: Token, amount: String) = amount.toBigDecimalOrNull().let {
    if (it == null || it.signum() <= 0) "Enter an amount above zero."
    else if (it.stripTrailingZeros().scale() > token.decimals) "${token.symbol} has at most ${token.decimals} decimals." else null
  }
}
