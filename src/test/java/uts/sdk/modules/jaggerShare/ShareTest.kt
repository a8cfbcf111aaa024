/*
 * Checks shareWithSystem and shareWithSystemByJs under Robolectric against a HostPageActivity.
 * Each test builds options whose success, fail and complete callbacks append to events, calls the
 * share function, then reads the activity the page started next and the order of events. Text goes
 * out as a chooser that wraps an ACTION_SEND of text/plain. A file path goes as a readable content
 * URI. Empty text, or an empty or missing path, ends in fail followed by complete.
 */
package uts.sdk.modules.jaggerShare

import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.example.HostPageActivity

@RunWith(RobolectricTestRunner::class)
class ShareTest {
	private lateinit var page: HostPageActivity
	private val events = mutableListOf<String>()

	@Before
	fun setUp() {
		page = Robolectric.buildActivity(HostPageActivity::class.java).setup().get()
	}

	/**
	 * The title is fixed to 标题 so the chooser test can find it. fail logs its errCode, so tests
	 * compare codes inside the event strings, e.g. "fail 9010001".
	 */
	private fun option(type: String?, summary: String? = null, path: String? = null) = ShareOption(
		type = type, title = "标题", summary = summary, path = path,
		success = { events.add("success") }, fail = { events.add("fail ${it.errCode}") }, complete = { events.add("complete") }
	)

	/**
	 * Pops the next started activity and unwraps the intent in its EXTRA_INTENT. Each call
	 * consumes one start, so call it once per share.
	 */
	private fun shared(): Intent = shadowOf(page).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

	@Test
	fun textOpensTheChooser() {
		shareWithSystem(option("text", summary = "你好"))
		val chooser = shadowOf(page).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		assertEquals("标题", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
		val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
		assertEquals(Intent.ACTION_SEND, send.action)
		assertEquals("text/plain", send.type)
		assertEquals("你好", send.getStringExtra(Intent.EXTRA_TEXT))
		// success comes before complete, and each is logged once.
		assertEquals(listOf("success", "complete"), events)
	}

	@Test
	fun emptyTextFails() {
		shareWithSystem(option("text", summary = ""))
		assertEquals(listOf("fail 9010001", "complete"), events)
		// The failure is reported before any activity starts, so nothing is queued on the page.
		assertNull(shadowOf(page).nextStartedActivity)
	}

	@Test
	fun fileGoesAsAReadableProviderUri() {
		val file = File(page.filesDir, "报告.doc").apply { writeText("doc") }
		shareWithSystem(option("word", path = file.absolutePath))
		val send = shared()
		assertEquals("application/msword", send.type)
		val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
		assertEquals("content", uri.scheme)
		// Reading through the page's content resolver shows the URI leads back to the file written
		// above.
		assertEquals("doc", page.contentResolver.openInputStream(uri)!!.bufferedReader().readText())
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

		shareWithSystem(option("zip", path = file.absolutePath))
		assertEquals("*/*", shared().type)
	}

	@Test
	fun emptyOrMissingPathFails() {
		shareWithSystem(option("image", path = ""))
		// This path names a file that was never written.
		shareWithSystem(option("image", path = File(page.filesDir, "none.png").absolutePath))
		assertEquals(listOf("fail 9010002", "complete", "fail 9010002", "complete"), events)
	}

	@Test
	fun byJsReportsThroughItsCallbacks() {
		// Each callback logs its name plus the errCode of any ShareFail argument, and an empty
		// string for any other argument, so the complete callback logs as plain "complete".
		val callback = { name: String -> object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? = events.add(name + args.joinToString { (it as? ShareFail)?.errCode?.toString() ?: "" })
		} }
		// No success callback is set. The JSON-object form must report the same code and order as
		// the typed form does in emptyTextFails.
		shareWithSystemByJs(ShareOptionJSONObject().apply {
			type = "text"; summary = ""; fail = callback("fail "); complete = callback("complete")
		})
		assertEquals(listOf("fail 9010001", "complete"), events)
	}
}
