/*
 * Holds one app as a package name paired with its display label.
 */
package com.miterix.app

data class AppItem(val pkg: String, val label: String)
