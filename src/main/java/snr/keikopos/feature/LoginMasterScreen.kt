package snr.keikopos.feature

import cafe.adriel.voyager.core.screen.Screen

/**
 * Voyager screen; autoLogin defaults to true when omitted.
 */
class LoginMasterScreen(val autoLogin: Boolean = true) : Screen {

    companion object {
        /**
         * 120,000 ms equals two minutes.
         */
        const val BATAS_AUTO_LOGIN_MS = 120_000L // 2 menit
    }
}
