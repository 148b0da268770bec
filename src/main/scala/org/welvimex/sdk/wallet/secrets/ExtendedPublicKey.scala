package org.welvimex.sdk.wallet.secrets

import org.bouncycastle.math.ec.ECPoint

/** Public key of an [[ExtendedSecretKey]]: `key` is its point on secp256k1. */
final class ExtendedPublicKey(val key: ECPoint)
