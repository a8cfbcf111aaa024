/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the JS Map,
 * built from [key, value] pairs. Number keys match by value, as in JS (1 and 1.0 are one key).
 */
package io.dcloud.uts

open class Map<K, V>(entries: UTSArray<*>? = null) {
  private val store = LinkedHashMap<Any?, V>()

  init {
    entries?.forEach { entry ->
      val pair = entry as List<*>
      @Suppress("UNCHECKED_CAST")
      set(pair[0] as K, pair[1] as V)
    }
  }

  private fun keyOf(key: Any?): Any? = if (key is Number) key.toDouble() else key

  operator fun get(key: K): V? = store[keyOf(key)]

  operator fun set(key: K, value: V) {
    store[keyOf(key)] = value
  }
}
