/*
 * Turns a per-item content-type function into a lookup by index into the given list.
 */
package com.miterix.app

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
