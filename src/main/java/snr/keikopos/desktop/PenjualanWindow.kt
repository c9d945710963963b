/*
 * Opens one Compose desktop window for each sales window id held by PenjualanWindowManager,
 * placing each as a tile computed by hitungTileJendelaKerja from its index, the window count, the
 * app bounds and the screen size. Each window provides the session, repository switcher,
 * wide-screen flag and theme to a Navigator rooted at PenjualanFullScreenBinding. Closing depends
 * on the cart flag reported by that screen, and each AWT window is registered with the manager
 * while it is composed.
 */
package snr.keikopos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.global.LocalIsWideScreen
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Toolkit

/**
 * Restores an iconified frame, then briefly sets always-on-top around toFront and requestFocus to
 * push the window above others before clearing it; runCatching discards any AWT exception.
 */
internal fun naikkanKeDepan(window: java.awt.Window) {
	runCatching {
		if (window is Frame && window.state == Frame.ICONIFIED) {
			window.state = Frame.NORMAL
		}
		window.isVisible = true
		window.isAlwaysOnTop = true
		window.toFront()
		window.requestFocus()
		window.isAlwaysOnTop = false
	}
}

@Composable
fun PenjualanWindowHost(appMetricsState: State<AppWindowMetrics?>? = null, appWindowSize: State<DpSize?>? = null) {
	// Loops over a copy, so closeWindow calls during composition do not change the list being
	// iterated.
	openWindowIdsSnapshot().forEach { windowId ->
		val hasCartItems = remember(windowId) { mutableStateOf(false) }
		val requestClose = remember(windowId) { mutableStateOf(false) }
		// indexOf gives -1 for an id no longer listed, which is coerced to 0, and the count is
		// never below 1; for example, the second of three windows gets urutan 1 and jumlah 3.
		val urutan = PenjualanWindowManager.openWindowIds.indexOf(windowId).coerceAtLeast(0)
		val jumlah = PenjualanWindowManager.openWindowIds.size.coerceAtLeast(1)
		val metrics = appMetricsState?.value
		val layarPx = remember { Toolkit.getDefaultToolkit().screenSize }
		// The tile is recomputed only when index, count, app metrics or screen size change; null
		// metrics pass null app bounds.
		val jendela = remember(urutan, jumlah, metrics, layarPx.width, layarPx.height) {
			hitungTileJendelaKerja(
				urutan,
				jumlah,
				metrics?.let { Rectangle(it.x, it.y, it.width, it.height) },
				Rectangle(0, 0, layarPx.width, layarPx.height)
			)
		}
		val penempatan = jendela
		val ukuranAwal = DpSize(penempatan.lebar.dp, penempatan.tinggi.dp)
		val posisiAwal = WindowPosition(penempatan.x.dp, penempatan.y.dp)
		// rememberWindowState takes these values only on first composition, so later tile changes
		// are applied by the effect below.
		val windowState = rememberWindowState(position = posisiAwal, size = ukuranAwal)

		Window(
			onCloseRequest = {
				if (hasCartItems.value) {
					// While the cart has items the window stays open, and the flag goes to the
					// screen together with a callback that calls closeWindow.
					requestClose.value = true
				} else {
					PenjualanWindowManager.closeWindow(windowId)
				}
			},
			state = windowState,
			title = "Penjualan"
		) {
			val sessionManager = SessionManager.instance
			val switcherProvider = AppState.switcherAktifState.value
			val switcher = switcherProvider ?: run {
				val dbEpoch = AppState.dbSwitcherEpoch
				// The fallback switcher is fetched again whenever dbSwitcherEpoch changes.
				remember(dbEpoch) {
					// Cadangan bila belum ada switcher aktif
					RepositoryHelper.getSwitcher()
				}
			}
			val isWideScreen by AppState.isWideScreenState()
			CompositionLocalProvider(
				LocalSessionManager provides sessionManager,
				LocalRepositorySwitcher provides switcher,
				LocalIsWideScreen provides isWideScreen
			) {
				ProvideKeikoPOSTheme {
					Navigator(PenjualanFullScreenBinding({ hasCartItems.value = it }, requestClose, { PenjualanWindowManager.closeWindow(windowId) }))
				}
			}

			val window = this.window

			// Daftarkan jendela ke manajer selama jendela ini hidup
			DisposableEffect(window) {
				// Registration is paired with release on dispose, so the manager only holds
				// windows that are still composed.
				PenjualanWindowManager.daftarkanJendela(this@Window.window)
				onDispose {
					PenjualanWindowManager.lepaskanJendela(this@Window.window)
				}
			}

			// Bawa jendela ke depan saat dibuka
			LaunchedEffect(window) {
				naikkanKeDepan(this@Window.window)
			}

			// Terapkan penempatan jendela hasil perhitungan tile
			LaunchedEffect(window, penempatan) {
				// Window state and the AWT bounds are both set, using the same pixel numbers as
				// dp.
				windowState.position = WindowPosition(penempatan.x.dp, penempatan.y.dp)
				windowState.size = DpSize(penempatan.lebar.dp, penempatan.tinggi.dp)
				this@Window.window.setBounds(penempatan.x, penempatan.y, penempatan.lebar, penempatan.tinggi)
			}
		}
	}
}

// Salinan daftar id jendela agar iterasi tidak terpengaruh perubahan daftar
private fun openWindowIdsSnapshot(): List<Int> = PenjualanWindowManager.openWindowIds.toList()
