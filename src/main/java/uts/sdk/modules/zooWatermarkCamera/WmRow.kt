/*
 * Holds one row's key, label and value as plain strings.
 */
package uts.sdk.modules.zooWatermarkCamera

data class WmRow(
	val key: String,
	val label: String,
	val value: String
)
