/*
 * Turns an (index, item) key function into an index-only lookup over items.
 */
package com.telvino.app.ui.journal

internal class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
