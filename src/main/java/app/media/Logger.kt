/*
 * Wraps the Orhanobut logger with a per-call tag taken from a class's simple name or given
 * directly; the init block installs its adapter once, on first use of the object.
 */
package app.media

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.PrettyFormatStrategy
import com.orhanobut.logger.Logger as OrhanobutLogger

object Logger {

    init {
        val builder = PrettyFormatStrategy.newBuilder()
        builder.showThreadInfo(false)
        builder.methodCount(1)
        builder.methodOffset(1)
        builder.tag("AndroidBox")
        val formatStrategy = builder.build()
        OrhanobutLogger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            // Returns false for every priority and tag, so nothing sent through this adapter is
            // printed.
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
    }

    fun logErrorByClass(any: Any, message: String?) {
        OrhanobutLogger.t(any.javaClass.simpleName)
                .e(message)

    }


    fun logErrorByTag(tag: String, message: String?) {
        OrhanobutLogger.t(tag)
                .e(message)

    }


    /**
     * This logs at info level, unlike logDebugByTag, which uses debug.
     */
    fun logDebugByClass(any: Any, msg: String) {
        OrhanobutLogger.t(any.javaClass.simpleName)
                .i(msg)
    }


    fun logDebugByTag(tag: String, msg: String) {
        OrhanobutLogger.t(tag)
                .d(msg)
    }

}
