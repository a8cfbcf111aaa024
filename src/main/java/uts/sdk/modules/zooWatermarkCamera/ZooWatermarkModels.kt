/*
 * Small text and JSON helpers that append text without repeats, read fields leniently and write
 * only non-blank strings.
 */
package uts.sdk.modules.zooWatermarkCamera

import org.json.JSONException
import org.json.JSONObject

internal fun StringBuilder.appendDistinct(raw: String) {
	val trimmed = raw.trim()
	// A blank or repeated tail is skipped: appending " Park " to "Zoo Park" changes nothing.
	if (trimmed.isBlank() || endsWith(trimmed)) {
		return
	}
	append(trimmed)
}

/** A JSON null reads as "", where optString would give the text "null". */
internal fun JSONObject.optText(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * A missing key, JSON null, NaN or infinite value all read as null.
 */
internal fun JSONObject.optDoubleOrNull(key: String): Double? {
	if (!has(key) || isNull(key)) {
		return null
	}
	val value = optDouble(key)
	return if (value.isNaN() || value.isInfinite()) null else value
}

@Throws(JSONException::class)
internal fun putIfNotBlank(target: JSONObject, key: String, value: String) {
	if (value.isNotBlank()) {
		target.put(key, value)
	}
}
