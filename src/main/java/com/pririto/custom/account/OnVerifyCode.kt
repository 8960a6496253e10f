/*
 * Callback that receives the outcome of an SMS verification-code check.
 */
package com.pririto.custom.account

interface OnVerifyCode {
    fun onSuccess(ret: String)
    fun onFail(code: Int?, message: String?)
}
