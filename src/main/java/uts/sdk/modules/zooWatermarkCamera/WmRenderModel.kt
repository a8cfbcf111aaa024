/*
 * Holds what one watermark is drawn from: rows, colors, opacity, corner, scale, and a position
 * with x and y ratios.
 */
package uts.sdk.modules.zooWatermarkCamera

data class WmRenderModel(
	val templateId: String,
	val preset: String,
	val title: String,
	val rows: List<WmRow>,
	val unit: String,
	val logoUrl: String,
	val photographerAvatar: String,
	val themeColor: Int,
	val titleBarColor: Int,
	val bodyColor: Int,
	val opacity: Float,
	val corner: Float,
	val scale: Float,
	val position: String,
	val xRatio: Float,
	val yRatio: Float
)
