/*
 * Stand-in for the uni-app x host runtime (io.dcloud.uniapp), which no registry serves: the error
 * type handed to fail callbacks, with only the members the modules use.
 */
package io.dcloud.uniapp

interface IUniError {
  var errSubject: String
  var errCode: Number
  var errMsg: String
}

open class UniError : IUniError {
  override var errSubject: String = ""
  override open var errCode: Number = 0
  override var errMsg: String = ""
}
