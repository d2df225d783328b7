/*
 * Declares an empty model class with no fields or behaviour.
 */
package app.mvp.model

class Model
