package org.welvimex.sdk.wallet.utils

import org.scalacheck.{Arbitrary, Gen}
import org.welvimex.sdk.wallet.secrets.DerivationPath

trait Generators {
  /** A random branch and levels after the root; a negative Int is a hardened level. */
  val derivationPathGen: Gen[DerivationPath] = for {
    publicBranch <- Arbitrary.arbitrary[Boolean]
    levels <- Gen.listOf(Arbitrary.arbitrary[Int])
  } yield DerivationPath(0 +: levels, publicBranch)
}
