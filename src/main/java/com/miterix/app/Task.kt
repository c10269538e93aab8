/*
 * Immutable task record whose done, doneDay and star default to false, "" and false.
 */
package com.miterix.app

data class Task(val id: Long, val text: String, val day: String, val done: Boolean = false, val doneDay: String = "", val star: Boolean = false)
