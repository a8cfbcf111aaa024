/*
 * A LinearLayout that never intercepts, so its children still get touches, while touches no child
 * handles go back up to the parent's dispatch.
 */
package uts.sdk.modules.zooWatermarkCamera

import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout

// 自身既不拦截也不消费触摸事件，事件交给其他视图处理。
class ZooPassthroughLinearLayout(context:Context) : LinearLayout(context) {
	override fun onInterceptTouchEvent(event:MotionEvent) : Boolean = false
	override fun onTouchEvent(event:MotionEvent) : Boolean = false
}
