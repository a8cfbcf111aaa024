/*
 * A template with an editable field list and a changeable hostDataMode flag; watermarkId defaults
 * to 0 and hostDataMode to false.
 */
package uts.sdk.modules.zooWatermarkCamera

data class WmTemplateModel(
	val id: String,
	val name: String,
	val group: String,
	val category: String,
	val preset: String,
	val themeColor: Int,
	val titleBarColor: Int,
	val bodyColor: Int,
	val opacity: Float,
	val corner: Float,
	val fields: MutableList<WmFieldModel>,
	val watermarkId: Int = 0,
	var hostDataMode: Boolean = false
)
