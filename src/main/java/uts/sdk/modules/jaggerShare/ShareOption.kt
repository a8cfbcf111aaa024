/*
 * Holds the share parameters and callbacks; every field is optional and defaults to null.
 */
package uts.sdk.modules.jaggerShare

import io.dcloud.uts.UTSObject

open class ShareOption(
	var type: String?=null,
	var title: String?=null,
	var summary: String?=null,
	var path:String?=null,
	var success: (() -> Unit)?=null,
	var fail: ((err: ShareFail) -> Unit)?=null,
	var complete: (() -> Unit)?=null,
):UTSObject(){}
