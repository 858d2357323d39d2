package com.draletec.totescan

/**
 * Outer reply around UserInfo; ret carries a status such as "ok".
 */
class UserInfoTop(val ret: String,
                  val userinfo: UserInfo) {
}
