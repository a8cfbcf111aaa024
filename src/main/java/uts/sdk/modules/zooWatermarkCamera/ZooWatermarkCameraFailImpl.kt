/*
 * Builds a uni error under UniErrorSubject. Its message is chosen in order: a non-empty message
 * argument, else the text ZooWatermarkCameraUniErrors holds for the code, else a fixed fallback
 * text.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uniapp.UniError

open class ZooWatermarkCameraFailImpl(errCode: Number, message: String = "") : UniError(), ZooWatermarkCameraFail {
    override lateinit var errCode: Number
    init {
        errSubject = UniErrorSubject
        this.errCode = errCode
        var msg = ZooWatermarkCameraUniErrors[errCode]
        if (msg == null) {
            msg = "水印相机操作失败"
        }
        if (message.length > 0) {
            msg = message
        }
        errMsg = msg
    }
}
