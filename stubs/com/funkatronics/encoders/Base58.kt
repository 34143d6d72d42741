// Stand-in for the Base58 encoder library (not served here), handing on to the served novacrypto Base58.
package com.funkatronics.encoders

import io.github.novacrypto.base58.Base58.*

object Base58 {
  fun encodeToString(bytes: ByteArray): String = base58Encode(bytes)
  fun decode(text: String): ByteArray = base58Decode(text)
}
