/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the JS console,
 * printing to standard output and standard error.
 */
package io.dcloud.uts

object console {
  fun log(vararg args: Any?) = println(args.joinToString(" ") { it.toString() })

  fun warn(vararg args: Any?) = System.err.println(args.joinToString(" ") { it.toString() })
}
