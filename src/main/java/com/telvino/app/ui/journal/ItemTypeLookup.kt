package com.telvino.app.ui.journal

internal class ItemTypeLookup(private val items: List<Any?>) : (Int) -> Any? {
    // Grid items share no content type; the item is still read for bounds checking.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
