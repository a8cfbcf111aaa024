/*
 * Turns sensor degrees into a Surface rotation. Only when that rotation changes does it set the
 * new value on both capture use cases and, on the root view's thread, re-run the layout and
 * watermark overlay.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.view.OrientationEventListener
import android.view.Surface

class OrientationListener(private val activity: ZooWatermarkCameraActivity) :
    OrientationEventListener(activity) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Upside-down keeps the natural rotation.
        val target = when {
            // For example, 90 degrees gives ROTATION_270 and 270 gives ROTATION_90, while 315
            // through 44 fall to the else branch and give ROTATION_0.
            orientation in 45..134 -> Surface.ROTATION_270
            orientation in 135..224 -> Surface.ROTATION_0
            orientation in 225..314 -> Surface.ROTATION_90
            else -> Surface.ROTATION_0
        }
        // An unchanged target returns early, so the layout is not redone on every sensor tick.
        if (target == activity.captureTargetRotation) return
        activity.captureTargetRotation = target
        activity.imageCapture?.targetRotation = target
        activity.videoCapture?.targetRotation = target
        activity.rootView.post {
            activity.layoutFixedThreeRegions()
            activity.addWatermarkOverlay()
        }
    }
}
