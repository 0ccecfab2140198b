/*
 * Stores one receive callback taking sender and data; onReceive replaces any earlier one.
 */
package com.bravinex.smacklibrary.util

class SmackReceiveCall {
    var receive: ((from: String, receiveData: String) -> Unit)? = null
    fun onReceive(action: (from: String, receiveData: String) -> Unit) {
        this.receive = action
    }
}
