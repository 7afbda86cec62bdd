package com.jaldavio.common.bean

/**
 * The WeChat login's user, one instance for the app; its field names are the JSON names the game reads.
 */
class LoginUserInfo {
    var code: Int = 0
    var errMsg: String? = null
    var h5game_openid: String? = null
    var h5sdk_sessionid: String? = null
    var nickName: String? = null
    var gender: Int = 0
    var province: String? = null
    var city: String? = null
    var country: String? = null
    var avatarUrl: String? = null

    companion object {
        private val instance = LoginUserInfo()

        fun get(): LoginUserInfo = instance
    }
}
