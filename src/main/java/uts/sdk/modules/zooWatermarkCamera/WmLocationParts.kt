/*
 * Holds a photo watermark's location as structured fields, built from loosely shaped input and
 * turned back into display text or JSON. The companion's parse accepts null, a JSONObject, a Map
 * or a string, and sends object input through fromJsonObject, which trims every field and fills
 * missing address parts from the others. Plain text that is not a JSON object becomes the detail
 * address. displayAddress and administrativeArea join the chosen province, city, district and
 * detail parts through appendDistinct, and toJson writes the fields out under the same keys
 * fromJsonObject reads.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.toString_number_nullable
import org.json.JSONObject

/** 从水印数据中解析出的结构化定位字段。 */
data class WmLocationParts(
    val longitude: Double? = null,
    val latitude: Double? = null,
    val coordinateSystem: String = "",
    val level: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detail: String = "",
    val addressFull: String = "",
    val addressArea: String = "",
    val township: String = "",
    val street: String = "",
    val streetNumber: String = "",
    val placeName: String = "",
    val placeType: String = "",
    val placeDistance: Double? = null,
    val gpsWgs84: String = "",
    val source: String = "",
    val weather: String = "",
) {
    /** 水印展示用地址文本（按勾选项拼接），不含经纬度/坐标系。 */
    fun displayAddress(
        showProvince: Boolean,
        showCity: Boolean,
        showDistrict: Boolean,
        showDetail: Boolean,
    ): String = buildString {
        // Parts are appended in fixed order province, city, district, detail; with every flag
        // false the result is an empty string.
        if (showProvince) appendDistinct(province)
        if (showCity) appendDistinct(city)
        if (showDistrict) appendDistinct(district)
        if (showDetail) appendDistinct(detail)
    }

    /**
     * Only the four display parts count here, so a location carrying just coordinates, addressFull
     * or addressArea reports no address.
     */
    fun hasAddress(): Boolean =
        province.isNotBlank() || city.isNotBlank() || district.isNotBlank() || detail.isNotBlank()

    /** 地址区域：省+市+区，不含详细地址。 */
    fun administrativeArea(
        showProvince: Boolean,
        showCity: Boolean,
        showDistrict: Boolean,
    ): String = buildString {
        // Same joining as displayAddress without the detail part.
        if (showProvince) appendDistinct(province)
        if (showCity) appendDistinct(city)
        if (showDistrict) appendDistinct(district)
    }

    /**
     * Null longitude, latitude and placeDistance are left out, and every string goes through
     * putIfNotBlank; the keys match those fromJsonObject reads, so the output can be passed back
     * to parse.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        longitude?.let { put("longitude", it) }
        latitude?.let { put("latitude", it) }
        putIfNotBlank(this, "coordinateSystem", coordinateSystem)
        putIfNotBlank(this, "level", level)
        putIfNotBlank(this, "province", province)
        putIfNotBlank(this, "city", city)
        putIfNotBlank(this, "district", district)
        putIfNotBlank(this, "detail", detail)
        putIfNotBlank(this, "addressFull", addressFull)
        putIfNotBlank(this, "addressArea", addressArea)
        putIfNotBlank(this, "township", township)
        putIfNotBlank(this, "street", street)
        putIfNotBlank(this, "streetNumber", streetNumber)
        putIfNotBlank(this, "placeName", placeName)
        putIfNotBlank(this, "placeType", placeType)
        placeDistance?.let { put("placeDistance", it) }
        putIfNotBlank(this, "gpsWgs84", gpsWgs84)
        putIfNotBlank(this, "source", source)
        putIfNotBlank(this, "weather", weather)
    }

    companion object {
        fun parse(raw: Any?): WmLocationParts {
            // A missing value and JSON null both give an instance with every field at its default.
            if (raw == null || raw == JSONObject.NULL) return WmLocationParts()
            // A Map is wrapped in a JSONObject first; any other non-string value is converted to
            // text with toString_number_nullable and handled as a string.
            return when (raw) {
                is JSONObject -> fromJsonObject(raw)
                is Map<*, *> -> fromJsonObject(JSONObject(raw))
                is String -> parseString(raw)
                else -> parseString(toString_number_nullable(raw, 10))
            }
        }

        fun fromWatermarkDataJson(json: String): WmLocationParts {
            // Only text whose first non-blank character is '{' is parsed; any exception while
            // parsing or reading "location" yields an empty instance.
            if (json.isBlank() || !json.trimStart().startsWith("{")) return WmLocationParts()
            return try {
                parse(JSONObject(json).opt("location"))
            } catch (_: Exception) {
                WmLocationParts()
            }
        }

        private fun parseString(raw: String): WmLocationParts {
            val trimmed = raw.trim()
            if (trimmed.isBlank()) return WmLocationParts()
            // Text that looks like a JSON object is tried as one first; if that throws, it falls
            // through to the plain-text case.
            if (trimmed.startsWith("{")) {
                try {
                    return fromJsonObject(JSONObject(trimmed))
                } catch (_: Exception) {
                    // fall through
                }
            }
            // Plain text fills both detail and addressFull, leaving province, city and district
            // blank.
            return WmLocationParts(detail = trimmed, addressFull = trimmed)
        }

        private fun fromJsonObject(obj: JSONObject): WmLocationParts {
            val province = obj.optText("province").trim()
            val city = obj.optText("city").trim()
            val district = obj.optText("district").trim()
            val township = obj.optText("township").trim()
            val street = obj.optText("street").trim()
            val streetNumber = obj.optText("streetNumber").trim()
            val placeName = obj.optText("placeName").trim()
            var addressFull = obj.optText("addressFull").trim()
            var addressArea = obj.optText("addressArea").trim()
            var detail = obj.optText("detail").trim()
            if (detail.isBlank()) {
                // A missing detail is composed from township, street, streetNumber and placeName
                // in that order.
                detail = joinDistinct(township, street, streetNumber, placeName)
            }
            // 无省市区及详细地址时，退回使用完整地址或地址区域
            val legacy = if (province.isBlank() && city.isBlank() && district.isBlank() && detail.isBlank()) {
                addressFull.ifBlank { addressArea }
            } else {
                ""
            }
            // The fallback applies only when province, city, district and the composed detail are
            // all blank; for input {"addressFull":"X"} detail becomes "X" and addressFull stays
            // "X".
            detail = detail.ifBlank { legacy }
            return WmLocationParts(
                longitude = obj.optDoubleOrNull("longitude"),
                latitude = obj.optDoubleOrNull("latitude"),
                coordinateSystem = obj.optText("coordinateSystem").trim(),
                level = obj.optText("level").trim(),
                province = province,
                city = city,
                district = district,
                detail = detail,
                addressFull = addressFull.ifBlank { joinDistinct(province, city, district, detail) },
                addressArea = addressArea.ifBlank { joinDistinct(province, city, district) },
                township = township,
                street = street,
                streetNumber = streetNumber,
                placeName = placeName,
                placeType = obj.optText("placeType").trim(),
                placeDistance = obj.optDoubleOrNull("placeDistance"),
                gpsWgs84 = obj.optText("gpsWgs84").trim(),
                source = obj.optText("source").trim(),
                weather = obj.optText("weather").trim(),
            )
        }

        /**
         * Values pass through appendDistinct in argument order.
         */
        private fun joinDistinct(vararg values: String): String = buildString {
            for (value in values) appendDistinct(value)
        }
    }
}
