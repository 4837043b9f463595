/*
 * Joins help-dialog entries into one text, separated by four spaces.
 */
package com.talveto.cwbroadcast.ui

object HelpDialogSeparator : (List<String>) -> CharSequence {
    override fun invoke(it: List<String>): CharSequence = it.joinToString(separator = "    ")
}
