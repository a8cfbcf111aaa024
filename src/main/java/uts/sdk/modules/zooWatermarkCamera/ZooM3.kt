/*
 * Stateless helpers for Material 3 styling. They wrap a context in a light or dark theme, derive
 * color roles by linear RGB blending, and build rounded, sheet and ripple drawables. blend
 * underlies surfaceContainer and onSurfaceVariant, rounded underlies rippleBackground, and dp
 * converts every corner radius to pixels.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ContextThemeWrapper

// Material 3 helpers: theme wrapping + M3 color-role derivation + shape/state layers.
object ZooM3 {
    // Material 3 shape scale (dp)
    const val SHAPE_LARGE = 16f
    const val SHAPE_MEDIUM = 12f
    const val SHAPE_EXTRA_LARGE = 28f
    // state-layer opacity
    const val STATE_PRESSED = 0.10f

    fun wrap(base: Context, dark: Boolean): ContextThemeWrapper {
        // The theme is looked up by name in the host package's resources.
        val name = if (dark) "Theme.Material3.Dark.NoActionBar" else "Theme.Material3.Light.NoActionBar"
        return ContextThemeWrapper(base, resIdByName(base, name, "style"))
    }

    fun resIdByName(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    fun blend(base: Int, overlay: Int, ratio: Float): Int {
        // The ratio is clamped, and each channel is mixed linearly. Color.rgb returns an opaque
        // result, so both inputs lose their alpha; black and white at 0.5 give 127 per channel,
        // since 127.5 is truncated.
        val t = ratio.coerceIn(0f, 1f)
        val nr = Color.red(base) * (1 - t) + Color.red(overlay) * t
        val ng = Color.green(base) * (1 - t) + Color.green(overlay) * t
        val nb = Color.blue(base) * (1 - t) + Color.blue(overlay) * t
        return Color.rgb(nr.toInt(), ng.toInt(), nb.toInt())
    }

    // Tonal surface-container level: the surface color with a growing dose of the
    // accent color blended over it.
    fun surfaceContainer(surface: Int, accent: Int, level: Int): Int {
        // Levels 0 to 3 map to fixed ratios; any other level, including a negative one, gets 0.14.
        val t = when (level) {
            0 -> 0.03f
            1 -> 0.05f
            2 -> 0.08f
            3 -> 0.11f
            else -> 0.14f
        }
        return blend(surface, accent, t)
    }

    // On-surface toned toward the surface: secondary labels, inactive cards.
    fun onSurfaceVariant(surface: Int, onSurface: Int): Int = blend(onSurface, surface, 0.32f)

    // The container primitive: a solid rounded rect tinted with a container role.
    fun rounded(context: Context, color: Int, radiusDp: Float): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radiusDp).toFloat()
    }

    // Bottom sheet: only the top corners rounded, like the M3 sheet shape.
    fun bottomSheetBackground(context: Context, color: Int): GradientDrawable {
        val r = dp(context, SHAPE_EXTRA_LARGE).toFloat()
        return GradientDrawable().apply {
            setColor(color)
            // The pairs are top-left, top-right, bottom-right and bottom-left, so only the first
            // four values round the top corners.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
    }

    // Pressed state as a ripple: a state layer (~10% of rippleOn) masked to a
    // rounded rect, over the filled container.
    fun rippleBackground(context: Context, fill: Int, rippleOn: Int, radiusDp: Float): RippleDrawable {
        val content: Drawable = rounded(context, fill, radiusDp)
        // The mask only needs to be opaque, and it keeps the ripple inside the rounded shape.
        val mask: Drawable = rounded(context, Color.WHITE, radiusDp)
        // 25 of 255 is about 10%.
        val stateLayer = ColorStateList.valueOf(withAlpha(rippleOn, 25)) // 10%
        return RippleDrawable(stateLayer, content, mask)
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; 12dp at density 2.625 gives 31.5 +
     * 0.5, so 32.
     */
    fun dp(context: Context, value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Replaces only the alpha byte; alpha is masked to 0 to 255, so 256 becomes 0.
     */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)
}
