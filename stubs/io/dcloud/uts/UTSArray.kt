/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the JS array
 * type and its literal builder _uA.
 */
package io.dcloud.uts

open class UTSArray<E>() : ArrayList<E>() {
  val length: Number get() = size

  fun push(vararg items: E): Number {
    addAll(items)
    return size
  }

  fun includes(item: E): Boolean = any { numberEquals(it, item) }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
  val array = UTSArray<E>()
  array.addAll(items)
  return array
}
