/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: a JS function
 * handed to native code. fnJS caches the native function that wraps it.
 */
package io.dcloud.uts

abstract class UTSCallback {
  var fnJS: Any? = null

  abstract operator fun invoke(vararg args: Any?): Any?
}
