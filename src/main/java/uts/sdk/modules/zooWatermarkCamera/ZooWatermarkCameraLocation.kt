package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

/**
 * A location from the host provider, with the fields of WmLocationParts. Every field is optional.
 */
open class ZooWatermarkCameraLocation(
    open var longitude: Number? = null,
    open var latitude: Number? = null,
    open var coordinateSystem: String? = null,
    open var level: String? = null,
    open var province: String? = null,
    open var city: String? = null,
    open var district: String? = null,
    open var detail: String? = null,
    open var addressFull: String? = null,
    open var addressArea: String? = null,
    open var township: String? = null,
    open var street: String? = null,
    open var streetNumber: String? = null,
    open var placeName: String? = null,
    open var placeType: String? = null,
    open var placeDistance: Number? = null,
    open var source: String? = null,
    open var gpsWgs84: String? = null,
    open var weather: String? = null,
) : UTSObject()
