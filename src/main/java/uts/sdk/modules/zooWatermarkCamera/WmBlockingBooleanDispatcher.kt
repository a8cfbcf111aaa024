/*
 * The caller supplies both the thread check and the posting function. execute returns false when
 * posting is rejected or when the action throws.
 */
package uts.sdk.modules.zooWatermarkCamera

import java.util.concurrent.FutureTask

/// 在主线程上直接执行返回 Boolean 的操作；在其他线程上投递到主线程并阻塞等待结果，失败时返回 false。
class WmBlockingBooleanDispatcher(
	private val isMainThread: () -> Boolean,
	private val postToMain: (Runnable) -> Boolean,
) {
	
	fun execute(action: () -> Boolean): Boolean {
		if (isMainThread()) {
			return try {
				action()
			} catch (_: Throwable) {
				false
			}
		}
		val future = FutureTask { action() }
		if (!postToMain(future)) return false
		var interrupted = false
		var result = false
		try {
			while (true) {
				try {
					result = future.get()
					break
				} catch (_: InterruptedException) {
					// Keeps waiting after an interrupt, because the posted task may still run; the
					// interrupt flag is restored in finally.
					interrupted = true
				} catch (_: Exception) {
					break
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt()
			}
		}
		return result
	}
}
