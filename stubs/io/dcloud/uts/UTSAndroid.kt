/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the bridge to
 * the host app. The host's page activity registers itself here and forwards its activity results;
 * files are shared through the FileProvider that the manifest declares.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object UTSAndroid {
  private var uniActivity: Activity? = null
  private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

  /** Called by the host: the page activity now in front, or null when none is. */
  fun setUniActivity(activity: Activity?) {
    uniActivity = activity
  }

  fun getUniActivity(): Activity? = uniActivity

  fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    activityResultListeners.add(callback)
  }

  /** Called by the host page from its onActivityResult. */
  fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
  }

  fun getFileProviderUri(file: File): Uri {
    val context = uniActivity ?: throw IllegalStateException("no host activity")
    return FileProvider.getUriForFile(context, context.packageName + ".dc.fileprovider", file)
  }

  /** The JS typeof of a UTS value. */
  fun `typeof`(value: Any?): String = when (value) {
    null -> "object"
    is String -> "string"
    is Number -> "number"
    is Boolean -> "boolean"
    is Function<*>, is UTSCallback -> "function"
    else -> "object"
  }
}
