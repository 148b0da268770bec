/*
 * Turns a mnemonic sentence into its 64-byte seed by key stretching, with no passphrase.
 */
package org.welvimex.sdk

import java.nio.charset.StandardCharsets.UTF_8
import java.text.Normalizer
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object JavaHelpers {
  /** BIP-39 seed of a mnemonic sentence, with no passphrase. */
  def mnemonicToSeed(mnemonic: String): Array[Byte] = {
    // NFKD makes composed and decomposed spellings yield one seed, and the 512-bit length gives 64
    // bytes.
    val spec = new PBEKeySpec(Normalizer.normalize(mnemonic, Normalizer.Form.NFKD).toCharArray, "mnemonic".getBytes(UTF_8), 2048, 512)
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded
  }
}
