package com.draletec.totescan

//{"ret": "ok", "userinfo": {"recordGUID": "<record-guid>",
//                            "attributes": {"authcode": "", "created": "<timestamp>",
//                                            "uuid": "<uuid>",
//                                            "email": "",
//                                            "authuuid": "<auth-uuid>",
//                                            "status": "0", "firstuuid": ""},
//                            "profiles": [{"profile_uuid": "<profile-uuid>",
//                                         "created": "<timestamp>", "title": "Home"}],
//                            "linked_devices": [], "locations": []}
class UserInfo(val recordGUID: String,
               val attributes: UserInfoAttributes,
               val profiles: List<UserInfoProfile>,
               val linked_devices: List<LinkedDeviceInfo>,
               val locations: List<LocationProfile>) {
}
