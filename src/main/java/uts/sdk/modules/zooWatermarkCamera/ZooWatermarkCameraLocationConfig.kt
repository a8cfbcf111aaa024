/*
 * Optional location settings carried as a UTSObject, each field nullable and null by default, so
 * an unset flag or timeout can be told apart from false or zero.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraLocationConfig (
        public var provider: String? = null,
        public var autoRequest: Boolean? = null,
        public var allowSystemFallback: Boolean? = null,
        /**
         * 定位任务运行期间禁用拍照。
         */
        public var blockCaptureWhileLoading: Boolean? = null,
        /**
         * 未拿到定位前禁用拍照。
         */
        public var requireLocationBeforeCapture: Boolean? = null,
        public var requestTimeoutMs: Number? = null,
        public var loadingText: String? = null,
) : UTSObject()
