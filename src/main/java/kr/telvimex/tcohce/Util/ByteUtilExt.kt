package kr.telvimex.tcohce.Util

/**
 * Hex text of the bytes (ByteUtil.BytesToHexString as an extension for the module's Kotlin code).
 */
fun ByteArray?.BytesToHexString(): String? = ByteUtil.BytesToHexString(this)
