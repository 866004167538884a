/*
 * Keeps the consent flag in the private "config" preferences.
 */
package com.brinoto.csp.ymxq.utils

import android.content.Context

object PreferencesUtil {

    private const val NAME = "config"
    private const val IS_FIRST = "isFirst"

    /**
     * True until the user has agreed to the privacy prompt.
     */
    fun getIsFirst(context: Context): Boolean =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(IS_FIRST, true)

    /**
     * apply writes to disk in the background, but getIsFirst sees the new value at once.
     */
    fun saveIsFirst(context: Context, isFirst: Boolean) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(IS_FIRST, isFirst).apply()
    }
}
