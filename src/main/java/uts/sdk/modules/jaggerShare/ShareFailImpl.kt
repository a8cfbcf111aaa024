/*
 * Builds a share error that takes its message from MyAPIErrors by code, or an empty message when
 * the code is unknown.
 */
package uts.sdk.modules.jaggerShare

import io.dcloud.uniapp.UniError

open class ShareFailImpl(errCode:Number) : UniError(),ShareFail {
  init {
    errSubject = UniErrorSubject;
    this.errCode = errCode;
    this.errMsg = MyAPIErrors[errCode] ?: "";
  }
}
