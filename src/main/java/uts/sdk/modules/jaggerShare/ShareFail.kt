/*
 * Error type passed to share fail callbacks, carrying a numeric errCode.
 */
package uts.sdk.modules.jaggerShare

import io.dcloud.uniapp.IUniError

interface ShareFail:IUniError{
  override var errCode: Number;
}
