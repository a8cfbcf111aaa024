/*
 * JSON object form of a picked photo; tempFilePath must be assigned before it is read.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSJSONObject

open class ZooLocalPhotoPickedFileJSONObject : UTSJSONObject() {
    lateinit var tempFilePath: String
}
