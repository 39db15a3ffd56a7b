package com.example.ui.screens

/** Default per-item function for list items: yields no value. */
object DefaultItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores the item; every call returns null, whatever the input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
