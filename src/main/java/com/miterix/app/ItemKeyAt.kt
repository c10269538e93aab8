/*
 * Turns a per-item key function into a key lookup by index into the given list.
 */
package com.miterix.app

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
