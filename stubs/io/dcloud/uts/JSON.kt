/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the JS JSON
 * object. stringify goes through org.json, parse hands the typed decoding to Gson.
 */
package io.dcloud.uts

import com.google.gson.Gson
import java.lang.reflect.Modifier
import org.json.JSONArray
import org.json.JSONObject

object JSON {
  @PublishedApi internal val gson = Gson()

  /** JSON text of [value]; null where JS gives undefined (null itself, a function). */
  fun stringify(value: Any?): String? = when (val json = toJson(value)) {
    null -> null
    is String -> JSONObject.quote(json)
    else -> json.toString()
  }

  inline fun <reified T> parse(text: String): T? = gson.fromJson(text, T::class.java)

  /** The org.json form of a UTS value: objects become JSONObject, arrays JSONArray. */
  private fun toJson(value: Any?): Any? = when (value) {
    null, is Function<*>, is UTSCallback -> null
    is String, is Boolean -> value
    is Number -> if (value.toDouble().isNaN() || value.toDouble().isInfinite()) JSONObject.NULL else value
    is UTSJSONObject -> JSONObject().also { json -> value.toMap().forEach { (k, v) -> json.put(k, toJson(v)) } }
    is Iterable<*> -> JSONArray().also { json -> value.forEach { json.put(toJson(it) ?: JSONObject.NULL) } }
    is UTSObject -> JSONObject().also { json ->
      var type: Class<*>? = value.javaClass
      while (type != null && type != UTSObject::class.java) {
        for (field in type.declaredFields) {
          if (Modifier.isStatic(field.modifiers) || field.isSynthetic || json.has(field.name)) continue
          field.isAccessible = true
          json.put(field.name, toJson(field.get(value)))
        }
        type = type.superclass
      }
    }
    else -> value.toString()
  }
}
