package org.welvimex.sdk.wallet.secrets

import org.welvimex.sdk.wallet.Constants.eip3DerivationPath

import scala.util.Try

/** Path of an HD key: the root slot 0, then one index a level; a hardened index `n'` is `n | 0x80000000`. */
final case class DerivationPath(decodedPath: Seq[Int], publicBranch: Boolean) {

  def encoded: String = (if (publicBranch) "M/" else "m/") +
    decodedPath.tail.map(i => if (i < 0) s"${i & Int.MaxValue}'" else i.toString).mkString("/")

  def isMaster: Boolean = decodedPath.size == 1

  def isEip3: Boolean = decodedPath.slice(1, 4) == eip3DerivationPath.decodedPath.slice(1, 4)

  def toPublicBranch: DerivationPath = copy(publicBranch = true)
}

object DerivationPath {

  def fromEncoded(path: String): Try[DerivationPath] = Try {
    val parts = path.split("/")
    require(parts.head == "m" || parts.head == "M", s"Wrong path format: $path")
    val levels = parts.tail.map(l => if (l.endsWith("'")) l.dropRight(1).toInt | Int.MinValue else l.toInt)
    DerivationPath(0 +: levels.toSeq, parts.head == "M")
  }

  /** Path of the wallet's next key: the next EIP-3 address unless the wallet holds only old-style keys
    * or `usePreEip3Derivation` is set, else the next old-style `m/i`. */
  def nextPath(secrets: IndexedSeq[ExtendedSecretKey], usePreEip3Derivation: Boolean): Try[DerivationPath] = Try {
    val paths = secrets.map(_.path).filterNot(_.isMaster)
    val eip3 = paths.filter(_.isEip3)
    if (!usePreEip3Derivation && (eip3.nonEmpty || paths.isEmpty))
      eip3DerivationPath.copy(decodedPath = eip3DerivationPath.decodedPath.init :+ eip3.map(_.decodedPath.last + 1).maxOption.getOrElse(0))
    else DerivationPath(Seq(0, paths.map(_.decodedPath(1) + 1).maxOption.getOrElse(1)), publicBranch = false)
  }
}
