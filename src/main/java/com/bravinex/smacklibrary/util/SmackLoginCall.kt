/*
 * Holds optional login success and failure callbacks; onSucceed and onFail each replace the
 * earlier one.
 */
package com.bravinex.smacklibrary.util

class SmackLoginCall {
    var loginSucceed: (() -> Unit)? = null
    var loginFail: ((error: String) -> Unit)? = null
    fun onSucceed(action: () -> Unit) {
        this.loginSucceed = action
    }

    fun onFail(action: (error: String) -> Unit) {
        this.loginFail = action
    }
}
