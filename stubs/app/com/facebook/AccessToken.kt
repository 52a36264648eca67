/*
 * Stand-in for the Facebook SDK's access token (the real SDK reaches Facebook's servers at start):
 * see com.facebook.login.LoginManager.
 */
package com.facebook

class AccessToken(val token: String, val userId: String) {
    companion object {
        private var sCurrent: AccessToken? = null

        fun getCurrentAccessToken() = sCurrent

        fun setCurrentAccessToken(token: AccessToken?) {
            sCurrent = token
        }
    }
}
