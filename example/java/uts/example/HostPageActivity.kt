/*
 * Example host (stands in for the uni-app x host app): the page activity that the modules see as
 * the current page, forwarding its activity results to the listeners registered with
 * UTSAndroid.onAppActivityResult.
 */
package uts.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

class HostPageActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.setUniActivity(this)
	}

	override fun onResume() {
		super.onResume()
		UTSAndroid.setUniActivity(this)
	}

	@Deprecated("Activity results reach the page this way in the host")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
	}

	override fun onDestroy() {
		if (UTSAndroid.getUniActivity() === this) UTSAndroid.setUniActivity(null)
		super.onDestroy()
	}
}
