package com.quaronia.penumpang

/**
 * created stays a raw String; nothing here parses it.
 */
data class Txn(val id: Int, val amount: Int, val kind: String, val status: String, val note: String, val created: String)
