/*
 * Holds optional color strings for theming; each defaults to null, so any color may be left unset.
 */
package uts.sdk.modules.zooWatermarkCamera

import io.dcloud.uts.UTSObject

open class ZooWatermarkCameraTheme(
    open var primaryColor: String? = null,
    open var surfaceColor: String? = null,
    open var onSurfaceColor: String? = null,
    open var previewChromeColor: String? = null,
) : UTSObject()
