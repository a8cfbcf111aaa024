/*
 * Issues request ids for one session and keeps only the newest one active, so stale results are
 * rejected. After close, no id is issued and no update is accepted.
 */
package uts.sdk.modules.zooWatermarkCamera

internal class WmLocationRequestSession(val sessionId: String) {
	private var activeRequestId: String? = null
	private var sequence = 0
	private var closed = false

	@Synchronized
	fun beginRequest(): String? {
		if (closed) {
			return null
		}
		sequence += 1
		// This replaces the prior id. With session "a", a second call returns "a:2", and "a:1"
		// stops being active.
		activeRequestId = "$sessionId:$sequence"
		return activeRequestId
	}

	@Synchronized
	fun isActive(requestId: String): Boolean {
		return !closed && activeRequestId == requestId
	}

	@Synchronized
	fun completeRequest(requestId: String): Boolean {
		if (!isActive(requestId)) {
			return false
		}
		activeRequestId = null
		return true
	}

	@Synchronized
	fun invalidateRequest() {
		activeRequestId = null
	}

	@Synchronized
	fun acceptsUpdate(requestedSessionId: String): Boolean {
		return !closed && requestedSessionId == sessionId
	}

	@Synchronized
	fun close() {
		closed = true
		activeRequestId = null
	}
}
