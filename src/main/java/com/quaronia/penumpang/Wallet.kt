package com.quaronia.penumpang

/**
 * balance is stored as given, not summed from txns.
 */
data class Wallet(val balance: Int, val txns: List<Txn>)
