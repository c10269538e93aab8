/*
 * For example, (x, 5) sorts before (y, 2); equal seconds compare as 0.
 */
package com.miterix.app

// Descending by the pair's second value.
class DescendingBySecond<T> : Comparator<Pair<T, Long>> {
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) =
        compareValues(b.second, a.second)
}
