/*
 * Exception carrying the HTTP status code alongside the error message text.
 */
package com.syritor.assistant.network

class ApiException(val httpCode: Int, message: String) : IllegalStateException(message)
