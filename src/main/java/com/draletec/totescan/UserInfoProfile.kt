/*
 * One entry of the user-info reply's profiles list, each field a string.
 */
package com.draletec.totescan

class UserInfoProfile(val profile_uuid: String,
                      val created: String,
                      val title: String) {
}
