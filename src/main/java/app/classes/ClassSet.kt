/*
 * Holds the classes passed as varargs, kept as the given array.
 */
package app.classes

open class ClassSet(vararg targetClasses: Class<*>) {
    val targetClasses: Array<out Class<*>> = targetClasses
}
