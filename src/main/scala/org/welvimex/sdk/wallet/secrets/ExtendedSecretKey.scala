/*
 * Derives BIP-32 secret keys on secp256k1: deriveMasterKey splits an HMAC-SHA512 of the seed into
 * key and chain code, and derive applies child to each level after the root, appending each index
 * to the path.
 */
package org.welvimex.sdk.wallet.secrets

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.US_ASCII
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.util.BigIntegers.asUnsignedByteArray

/** BIP-32 secret key on secp256k1. With `usePre1627KeyDerivation` a hardened step hashes the secret
  * without its leading zero bytes, as wallets made with the older derivation did. */
final class ExtendedSecretKey(key: BigInteger, chainCode: Array[Byte], usePre1627KeyDerivation: Boolean, val path: DerivationPath) {
  import ExtendedSecretKey._

  def publicKey: ExtendedPublicKey = new ExtendedPublicKey(Curve.getG.multiply(key).normalize())

  def derive(upPath: DerivationPath): ExtendedSecretKey = upPath.decodedPath.tail.foldLeft(this)(_.child(_))

  private def child(i: Int): ExtendedSecretKey = {
    // A non-hardened index hashes the compressed public point; a hardened one hashes a zero byte
    // and the secret, padded to 32 bytes unless the older mode drops its leading zeros.
    val data = if (i >= 0) publicKey.key.getEncoded(true)
      else 0.toByte +: (if (usePre1627KeyDerivation) asUnsignedByteArray(key) else asUnsignedByteArray(32, key))
    val (l, r) = hmac(chainCode, data ++ ByteBuffer.allocate(4).putInt(i).array())
    // The child key is the left half plus the parent key mod the curve order, and the right half
    // becomes its chain code.
    new ExtendedSecretKey(l.add(key).mod(Curve.getN), r, usePre1627KeyDerivation, path.copy(decodedPath = path.decodedPath :+ i))
  }
}

object ExtendedSecretKey {
  private val Curve = CustomNamedCurves.getByName("secp256k1")

  def deriveMasterKey(seed: Array[Byte], usePre1627KeyDerivation: Boolean): ExtendedSecretKey = {
    val (l, r) = hmac("Bitcoin seed".getBytes(US_ASCII), seed)
    new ExtendedSecretKey(l, r, usePre1627KeyDerivation, DerivationPath(Seq(0), publicBranch = false))
  }

  private def hmac(key: Array[Byte], data: Array[Byte]): (BigInteger, Array[Byte]) = {
    val mac = Mac.getInstance("HmacSHA512")
    mac.init(new SecretKeySpec(key, "HmacSHA512"))
    val out = mac.doFinal(data)
    (new BigInteger(1, out.take(32)), out.drop(32))
  }
}
