/*
 * A named theme holding one Int for its swatch and one for each of four colour roles.
 */
package uts.sdk.modules.zooWatermarkCamera

data class ThemePreset(
    val name: String,
    val swatch: Int,
    val accent: Int,
    val surface: Int,
    val foreground: Int,
    val previewChrome: Int,
)
