package uts.sdk.modules.jaggerShare

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * ShareOption for JSON input; the callbacks arrive as UTSCallback values.
 */
open class ShareOptionJSONObject : UTSJSONObject() {
	open var type: String? = null
	open var title: String? = null
	open var summary: String? = null
	open var path: String? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
