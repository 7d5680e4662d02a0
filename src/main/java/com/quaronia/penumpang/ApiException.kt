/*
 * Exception that carries an integer code alongside its message text.
 */
package com.quaronia.penumpang

class ApiException(val code: Int, message: String) : Exception(message)
