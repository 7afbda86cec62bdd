/*
 * Callback for work that ends with a string result, a failure or an exception.
 */
package com.jaldavio.common

interface InvokeListener {
    fun onSuccess(result: String)
    fun onFailure()
    fun onError(error: Exception)
}
