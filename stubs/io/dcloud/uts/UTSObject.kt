/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the base of
 * every typed UTS object. Its properties can be read by name, as a JS object's can.
 */
package io.dcloud.uts

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject {
  /** Reads the property [key] of this object, or null when it has none. */
  open operator fun get(key: String): Any? {
    var type: Class<*>? = javaClass
    while (type != null && type != UTSObject::class.java) {
      val field = type.declaredFields.firstOrNull { it.name == key }
      if (field != null) {
        field.isAccessible = true
        return field.get(this)
      }
      type = type.superclass
    }
    return null
  }

  override fun toString(): String = JSON.stringify(this) ?: super.toString()
}
