/*
 * Exception type carrying a message and an optional cause.
 */
package com.talmefen.mavobridge

class BridgeException(message: String, cause: Throwable? = null) : Exception(message, cause)
