/*
 * Property tests for DerivationPath: encoding round-trips, parsing of "m/..." strings, EIP-3
 * recognition, and which path nextPath picks for a set of existing keys. Most properties start
 * from one fixed mnemonic and a master key built with the non-pre-1627 derivation. They compare
 * the public key reached through each path with known mainnet P2PK address strings. As a result,
 * nextPath, ExtendedSecretKey.derive and the address encoding are all checked together against the
 * same fixed data.
 */
package org.welvimex.sdk.wallet.secrets

import org.welvimex.sdk.JavaHelpers.mnemonicToSeed
import org.welvimex.sdk.wallet.Constants.{eip3DerivationPath, preEip3DerivationPath}
import org.welvimex.sdk.wallet.secrets.DerivationPath.{fromEncoded, nextPath}
import org.welvimex.sdk.wallet.utils.Generators
import org.welvimex.{ErgoAddressEncoder, P2PKAddress}
import ErgoAddressEncoder.MainnetNetworkPrefix
import org.scalatest.matchers.should.Matchers
import org.scalatest.propspec.AnyPropSpec
import org.scalatestplus.scalacheck.ScalaCheckPropertyChecks

class DerivationPathSpec extends AnyPropSpec
  with Matchers
  with ScalaCheckPropertyChecks
  with Generators {

  property("derivation from encoded path") {
    // Every generated path must decode back from its own encoding to an equal path.
    forAll(derivationPathGen) { path =>
      val decodeTry = fromEncoded(path.encoded)
      decodeTry.isSuccess shouldBe true
      decodeTry.get shouldEqual path
    }
  }

  property("nextPath - new default derivation") {
    implicit val enc: ErgoAddressEncoder = new ErgoAddressEncoder(MainnetNetworkPrefix)

    val mnemonic = "liar exercise solve delay betray sheriff method empower disease river recall vacuum"
    val address = "9hAymcGaRfTX7bMADNdfWfk7CKzi2ZpvRBCmtEf6d92n8E26Ax7"

    // having master key
    val seed = mnemonicToSeed(mnemonic)
    val masterKey = ExtendedSecretKey.deriveMasterKey(seed, usePre1627KeyDerivation = false)
    // With only the master key and the flag false, the first path must derive the same address as
    // the explicit first EIP-3 path checked just below.
    val dp = nextPath(IndexedSeq(masterKey), false).get
    val sk = masterKey.derive(dp)
    val pk = sk.publicKey.key
    P2PKAddress(pk).toString shouldBe address

    val pk2 = masterKey.derive(fromEncoded("m/44'/429'/0'/0/0").get).publicKey.key
    P2PKAddress(pk2).toString shouldBe address

    // having derived key
    val dp2 = nextPath(IndexedSeq(masterKey, sk), false).get
    dp2 shouldBe fromEncoded("m/44'/429'/0'/0/1").get

    val sk2 = masterKey.derive(fromEncoded("m/1").get)
    // The only derived key is on the plain path m/1 and there is no EIP-3 key, so the expected
    // result is m/2.
    val dp3 = nextPath(IndexedSeq(masterKey, sk2), false).get
    dp3 shouldBe fromEncoded("m/2").get

    // A plain key and an EIP-3 key are both present; the expected result continues the EIP-3
    // sequence rather than the plain one.
    val dp4 = nextPath(IndexedSeq(masterKey, sk2, sk), false).get
    dp4 shouldBe fromEncoded("m/44'/429'/0'/0/1").get
  }

  property("nextPath - old derivation") {
    implicit val enc: ErgoAddressEncoder = new ErgoAddressEncoder(MainnetNetworkPrefix)
    val mnemonic = "liar exercise solve delay betray sheriff method empower disease river recall vacuum"
    val address = "9h7f11AC9RMHkhFbXg46XfYHq3HNnb1A9UtMmMYo6hAuQzWxVWu"

    // having master key
    val seed = mnemonicToSeed(mnemonic)
    val masterKey = ExtendedSecretKey.deriveMasterKey(seed, usePre1627KeyDerivation = false)
    // Passing true here gives the older first path, which must match a different address from the
    // EIP-3 test.
    val dp = nextPath(IndexedSeq(masterKey), true).get
    val sk = masterKey.derive(dp)
    val pk = sk.publicKey.key
    P2PKAddress(pk).toString shouldBe address

    // having derived key
    val dp2 = nextPath(IndexedSeq(masterKey, sk), false).get
    dp2 shouldBe fromEncoded("m/2").get

    val sk2 = masterKey.derive(fromEncoded("m/1/1").get)
    // Adding the deeper key m/1/1 does not change the expected result, which stays m/2.
    val dp3 = nextPath(IndexedSeq(masterKey, sk, sk2), false).get
    dp3 shouldBe fromEncoded("m/2").get

    // having EIP-3 derived key, the next EIP-3 path is used
    val sk3 = masterKey.derive(fromEncoded("m/44'/429'/0'/0/0").get)
    val dp4 = nextPath(IndexedSeq(masterKey, sk, sk3), false).get
    dp4 shouldBe fromEncoded("m/44'/429'/0'/0/1").get
  }

  property("equality of old derivation") {
    new DerivationPath(Array(0, 1), publicBranch = false) shouldBe preEip3DerivationPath
  }

  property("master key derivation") {
    implicit val enc: ErgoAddressEncoder = new ErgoAddressEncoder(MainnetNetworkPrefix)

    // The encoding "m/" with no indices is expected to parse as the master path.
    val masterKeyDerivation = fromEncoded("m/").get
    val mnemonic = "liar exercise solve delay betray sheriff method empower disease river recall vacuum"
    val address = "9hXkYAHd1hWDroNMA3w9t6st2QyS3aTVe5w6GwWPKK5q4SmpUDL"

    val seed = mnemonicToSeed(mnemonic)
    val masterKey = ExtendedSecretKey.deriveMasterKey(seed, usePre1627KeyDerivation = false)

    // correct derivation from seed directly
    P2PKAddress(masterKey.publicKey.key).toString shouldBe address

    masterKey.path shouldBe masterKeyDerivation
    masterKeyDerivation.isMaster shouldBe true

    // Deriving along the master path must give back a key that is still master and has the same
    // address.
    val sk = masterKey.derive(masterKeyDerivation)
    val pk = sk.publicKey.key

    sk.path.isMaster shouldBe true
    P2PKAddress(pk).toString shouldBe address
  }

  property("isEip3 correctly distinguishing") {
    eip3DerivationPath.isEip3 shouldBe true
    eip3DerivationPath.toPublicBranch.isEip3 shouldBe true

    fromEncoded("m/44'/429'/0'/0/1").get.isEip3 shouldBe true
    // The public-branch prefix "M" and the change index 1 on the line after it still count as
    // EIP-3, but account 1' on the last line of this property does not.
    fromEncoded("M/44'/429'/0'/0/1").get.isEip3 shouldBe true
    fromEncoded("m/44'/429'/0'/1/1").get.isEip3 shouldBe true

    preEip3DerivationPath.isEip3 shouldBe false
    fromEncoded("m/44'/429'/1'/0/1").get.isEip3 shouldBe false
  }

  property("malformed encoded path") {
    // Parsing must fail for the unknown prefix "x" and for the non-numeric index "a'".
    fromEncoded("x/1").isFailure shouldBe true
    fromEncoded("m/a'").isFailure shouldBe true
  }

  property("pre-1627 derivation differs only after a secret with a leading zero byte") {
    val seed = mnemonicToSeed("liar exercise solve delay betray sheriff method empower disease river recall vacuum")
    def pk(usePre1627: Boolean, path: String) =
      ExtendedSecretKey.deriveMasterKey(seed, usePre1627).derive(fromEncoded(path).get).publicKey.key

    // The two modes are expected to agree after one hardened step from the master key and to
    // differ at m/0/0'.
    pk(usePre1627 = true, "m/0'") shouldBe pk(usePre1627 = false, "m/0'")
    pk(usePre1627 = true, "m/0/0'") should not be pk(usePre1627 = false, "m/0/0'")
  }
}
