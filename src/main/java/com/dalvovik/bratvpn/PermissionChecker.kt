/*
 * Singleton object that offers a permission check for an Android Context.
 */
package com.dalvovik.bratvpn

import android.content.Context

object PermissionChecker {
    /** Always permits. */
    fun isPermitted(context: Context): Boolean = true

    private val LOCK = Any()
}
