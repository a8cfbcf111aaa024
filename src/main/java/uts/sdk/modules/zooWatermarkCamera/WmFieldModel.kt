/*
 * Describes one field: its key, label, value type and current value, plus visibility and edit
 * flags. Only value and four of the flags are mutable.
 */
package uts.sdk.modules.zooWatermarkCamera

data class WmFieldModel(
	val key: String,
	val label: String,
	val valueType: String,
	var value: String,
	var visible: Boolean = true,
	var editable: Boolean = false,
	var locked: Boolean = false,
	val removable: Boolean = false,
	val required: Boolean = false,
	val maxLength: Int = 100,
	val placeholder: String = "",
	val fallbackValue: String = "",
	var jsonVisibilityLocked: Boolean = false,
)
