package com.example.aqua.ui

/** Tipo di contenuto predefinito degli elementi: nessuno. */
object MarkerPreviewBarDefaultContentType : Function1<Any?, Any?> {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?) = null
}
