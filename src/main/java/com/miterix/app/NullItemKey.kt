/*
 * A function that ignores its argument and always returns null.
 */
package com.miterix.app

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
