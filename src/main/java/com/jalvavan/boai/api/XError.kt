/*
 * Error value pairing a string code with a readable message, as delivered to observer onFail
 * callbacks.
 */
package com.jalvavan.boai.api

class XError(val code: String, val msg: String)
