package com.example.aqua.ui

/** Restituisce il tipo di contenuto dell'elemento alla posizione indicata. */
class MarkerPreviewBarContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items' bounds.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
