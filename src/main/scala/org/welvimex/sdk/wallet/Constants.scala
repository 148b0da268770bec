package org.welvimex.sdk.wallet

import org.welvimex.sdk.wallet.secrets.DerivationPath

object Constants {
  /** Path of a wallet's first key since EIP-3. */
  val eip3DerivationPath: DerivationPath = DerivationPath(Seq(0, 44 | Int.MinValue, 429 | Int.MinValue, Int.MinValue, 0, 0), publicBranch = false)
  /** Path of a wallet's first key before EIP-3. */
  val preEip3DerivationPath: DerivationPath = DerivationPath(Seq(0, 1), publicBranch = false)
}
