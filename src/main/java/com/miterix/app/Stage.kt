/*
 * Holds one stage's minutes, text, optional audio reference and lockMin value.
 */
package com.miterix.app

data class Stage(val minutes: Int, val text: String, val audio: String?, val lockMin: Int)
