package com.peltetia.teacher.ui.screens.students

// Default item key: no explicit key for any item
internal class NullItemKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
