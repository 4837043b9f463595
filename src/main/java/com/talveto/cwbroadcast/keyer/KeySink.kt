/*
 * Receives key on/off commands and reports whether each was delivered.
 */
package com.talveto.cwbroadcast.keyer

interface KeySink {
    fun setKey(on: Boolean): Boolean
}
