package com.example.aqua.ui

/** Restituisce la chiave dell'elemento alla posizione indicata. */
class MarkerPreviewBarItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items' bounds.
     */
    override fun invoke(index: Int) = key(items[index])
}
