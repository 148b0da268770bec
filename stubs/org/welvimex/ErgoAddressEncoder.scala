// Stand-in for the address encoder of the chain's core library, which is not to be had here:
// only the members this library's callers use, for pay-to-public-key addresses.
package org.welvimex

import io.github.novacrypto.base58.Base58
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.math.ec.ECPoint

class ErgoAddressEncoder(val networkPrefix: Byte)

object ErgoAddressEncoder {
  val MainnetNetworkPrefix: Byte = 0
}

/** Base58 of (network prefix + 1) ‖ compressed key ‖ the first 4 bytes of its Blake2b-256. */
case class P2PKAddress(pk: ECPoint)(implicit encoder: ErgoAddressEncoder) {
  override def toString: String = {
    val body = (encoder.networkPrefix + 1).toByte +: pk.getEncoded(true)
    val digest = new Blake2bDigest(256)
    val hash = new Array[Byte](32)
    digest.update(body, 0, body.length)
    digest.doFinal(hash, 0)
    Base58.base58Encode(body ++ hash.take(4))
  }
}
