/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: a JS object
 * literal. It holds its own keys and also answers with the declared properties of a subclass.
 */
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

open class UTSJSONObject() : UTSObject() {
  private val values = LinkedHashMap<String, Any?>()

  /** Copies the keys of a UTSJSONObject, a JSONObject or JSON object text. */
  constructor(source: Any?) : this() {
    when (source) {
      is UTSJSONObject -> values.putAll(source.toMap())
      is JSONObject -> source.keys().forEach { values[it] = fromJson(source.opt(it)) }
      is String -> if (source.trimStart().startsWith("{")) {
        val parsed = JSONObject(source)
        parsed.keys().forEach { values[it] = fromJson(parsed.opt(it)) }
      }
    }
  }

  override operator fun get(key: String): Any? = if (values.containsKey(key)) values[key] else super.get(key)

  operator fun set(key: String, value: Any?) {
    values[key] = value
  }

  internal fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(values)

  fun getAny(key: String): Any? = get(key)

  fun getString(key: String): String? = get(key) as? String

  fun getNumber(key: String): Number? = get(key) as? Number

  fun getBoolean(key: String): Boolean? = get(key) as? Boolean

  fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject

  private fun fromJson(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> UTSJSONObject(value)
    is JSONArray -> UTSArray<Any?>().also { array -> for (i in 0 until value.length()) array.add(fromJson(value.opt(i))) }
    else -> value
  }
}
