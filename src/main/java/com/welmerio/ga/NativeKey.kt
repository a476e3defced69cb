package com.welmerio.ga

/**
 * The key of the GAENC assets lives in a native library that is not part of this source. No key
 * is held here, so decrypting an encrypted asset fails the way [AssetUnpacker] reports it.
 */
object NativeKey {
    fun key(): ByteArray = throw IllegalStateException("native key library not available")
}
