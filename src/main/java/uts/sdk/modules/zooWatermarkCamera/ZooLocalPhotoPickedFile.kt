/*
 * Carries one picked photo's temporary file path, which the constructor requires and serialization
 * treats as not-null.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ZooLocalPhotoPickedFile: UTSObject {
    @field:JsonNotNull
    var tempFilePath: String

    constructor(tempFilePath: String) {
        this.tempFilePath = tempFilePath
    }
}
