/*
 * A uni error type whose errCode is re-declared as a settable Number.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uniapp.IUniError

interface ZooWatermarkCameraFail : IUniError {
    override var errCode: Number
}
