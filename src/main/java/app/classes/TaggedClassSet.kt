/*
 * Adds a data string and a count to a ClassSet's class list.
 */
package app.classes

class TaggedClassSet(val data: String, val count: Int, vararg targetClasses: Class<*>) : ClassSet(*targetClasses)
