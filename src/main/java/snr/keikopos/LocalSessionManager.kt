package snr.keikopos

import androidx.compose.runtime.staticCompositionLocalOf
import snr.keikopos.data.SessionManager

/** Sesi aplikasi untuk layar; bawaannya instance tunggal [SessionManager.getInstance]. */
val LocalSessionManager = staticCompositionLocalOf { SessionManager.getInstance() }
