/*
 * Maps a list index to key(items[index]); out-of-range indexes throw.
 */
package com.peltetia.teacher.ui.screens.students

internal class ItemKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
