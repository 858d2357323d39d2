package com.draletec.totescan

/**
 * Outer reply around UserInfo; ret carries a status such as "ok". A reply without the user, such as
 * {"ret":-300} for an invalid session, leaves userinfo null.
 */
class UserInfoTop(val ret: String,
                  val userinfo: UserInfo? = null) {
}
