package app.media

import e.i.a.a
import e.i.a.f
import e.i.a.h

object Logger {

    /**
     * Runs once, on first access to Logger, before any of its log calls proceed.
     */
    init {
        val builder = h.k()
        builder.d(false)
        builder.b(1)
        builder.c(1)
        builder.e("AndroidBox")
        val formatStrategy = builder.a()
        f.a(object : a(formatStrategy) {
            override fun b(priority: Int, tag: String?): Boolean {
                return false
            }
        })
    }

    fun logErrorByClass(any: Any, message: String?) {
        // Anonymous classes have an empty simpleName, so their tag is empty.
        f.b(any.javaClass.simpleName)
                .e(message)

    }


    fun logErrorByTag(tag: String, message: String?) {
        f.b(tag)
                .e(message)

    }


    fun logDebugByClass(any: Any, msg: String) {
        f.b(any.javaClass.simpleName)
                .b(msg)
    }


    fun logDebugByTag(tag: String, msg: String) {
        f.b(tag)
                .d(msg)
    }

}
