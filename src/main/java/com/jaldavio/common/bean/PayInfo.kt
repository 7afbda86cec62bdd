/*
 * Immutable payment outcome: a success flag plus a nullable code and a nullable error message.
 */
package com.jaldavio.common.bean

data class PayInfo(val isSucceed :Boolean, val  code: Int?, val errMsg: String?)
