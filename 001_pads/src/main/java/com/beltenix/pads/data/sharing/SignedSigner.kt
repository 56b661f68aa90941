package com.beltenix.pads.data.sharing

/** Hand a key's signing function to the caller. */
internal fun signedSigner(keys: SigningKeys): (ByteArray) -> ByteArray = keys::sign
