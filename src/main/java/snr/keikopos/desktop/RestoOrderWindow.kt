/*
 * Draws one resto order window for each id held by RestoOrderWindowManager, sized to the main
 * window's pixel bounds or to the whole screen when those are unknown. Inside, it provides the
 * session, the repository switcher and the wide-screen flag to the order screen. It registers the
 * AWT window with the manager while it exists. Closing the window, or a close request from the
 * screen, removes its id, which drops the window from composition.
 */
package snr.keikopos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import java.awt.Rectangle
import java.awt.Toolkit
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.transaksi.resto.RestoOrderFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.global.LocalIsWideScreen

/** Jendela order resto (F&B) yang dibuka lewat [RestoOrderWindowManager], menempati bidang jendela utama. */
@Composable
fun RestoOrderWindowHost(appMetricsState: State<AppWindowMetrics?>? = null, appWindowSize: State<DpSize?>? = null) {
	// Reading the state list here makes the host recompose whenever ids are added or removed.
	RestoOrderWindowManager.openWindowIds.toList().forEach { windowId ->
		val metrics = appMetricsState?.value
		val layarPx = remember { Toolkit.getDefaultToolkit().screenSize }
		// Placement is recomputed only when the metrics or the screen size change. With index 0 of
		// 1, the tile is the whole main-window area.
		val penempatan = remember(metrics, layarPx.width, layarPx.height) {
			hitungTileJendelaKerja(
				0,
				1,
				metrics?.let { Rectangle(it.x, it.y, it.width, it.height) },
				Rectangle(0, 0, layarPx.width, layarPx.height)
			)
		}
		// rememberWindowState takes this position and size only once; later placement changes are
		// applied by the LaunchedEffect below.
		val windowState = rememberWindowState(
			position = WindowPosition(penempatan.x.dp, penempatan.y.dp),
			size = DpSize(penempatan.lebar.dp, penempatan.tinggi.dp)
		)

		Window(
			onCloseRequest = { RestoOrderWindowManager.closeWindow(windowId) },
			state = windowState,
			title = "Order Resto"
		) {
			val sessionManager = SessionManager.instance
			// When AppState has no active switcher, one from RepositoryHelper is remembered per
			// dbEpoch, so switching the database yields a fresh switcher.
			val switcher = AppState.switcherAktifState.value ?: run {
				val dbEpoch = AppState.dbSwitcherEpoch
				remember(dbEpoch) { RepositoryHelper.getSwitcher() }
			}
			val isWideScreen by AppState.isWideScreenState()
			CompositionLocalProvider(
				LocalSessionManager provides sessionManager,
				LocalRepositorySwitcher provides switcher,
				LocalIsWideScreen provides isWideScreen
			) {
				ProvideKeikoPOSTheme {
					Navigator(RestoOrderFullScreenBinding { RestoOrderWindowManager.closeWindow(windowId) })
				}
			}

			// Registering lets openWindow raise this window instead of adding another id.
			// lupakanJendela clears the window only if it is still the registered one.
			DisposableEffect(window) {
				RestoOrderWindowManager.daftarkanJendela(this@Window.window)
				onDispose { RestoOrderWindowManager.lupakanJendela(this@Window.window) }
			}
			// Brings the window to the front when it first appears.
			LaunchedEffect(window) { naikkanKeDepan(this@Window.window) }
			// Each time penempatan changes, e.g. after the main window moves, the new bounds go
			// into the Compose state and are also set directly on the AWT window in pixels.
			LaunchedEffect(window, penempatan) {
				windowState.position = WindowPosition(penempatan.x.dp, penempatan.y.dp)
				windowState.size = DpSize(penempatan.lebar.dp, penempatan.tinggi.dp)
				this@Window.window.setBounds(penempatan.x, penempatan.y, penempatan.lebar, penempatan.tinggi)
			}
		}
	}
}
