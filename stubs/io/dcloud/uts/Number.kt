/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uts), which no registry serves: the JS number
 * and string operations that UTS code imports. Numbers compare and add by value, whatever their
 * Kotlin type.
 */
package io.dcloud.uts

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number {
  val sum = toDouble() + other.toDouble()
  // Whole numbers stay Int while they fit, so 1 + 1 prints as 2 rather than 2.0.
  return if (this is Int && other is Int && sum >= Int.MIN_VALUE && sum <= Int.MAX_VALUE) sum.toInt() else sum
}

/** JS Number.prototype.toString(radix): whole values print without a fraction. */
fun Number.toString(radix: Number): String {
  val value = toDouble()
  if (value == Math.floor(value) && Math.abs(value) < 9.007199254740992E15) {
    return java.lang.Long.toString(value.toLong(), radix.toInt())
  }
  return value.toString()
}

fun numberEquals(a: Any?, b: Any?): Boolean {
  if (a is Number && b is Number) return a.toDouble() == b.toDouble()
  return a == b
}

fun toString_number_nullable(value: Any?, radix: Number = 10): String = when (value) {
  null -> "null"
  is Number -> value.toString(radix)
  else -> value.toString()
}

fun String.indexOf(searchString: String, position: Number = 0): Number =
  (this as CharSequence).indexOf(searchString, position.toInt())

fun String.toLowerCase(): String = lowercase()
