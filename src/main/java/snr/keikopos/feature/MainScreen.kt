/*
 * Builds the main desktop shell after user login: a menu bar with search and logout, an optional
 * license banner, a side menu of sections with the location count, a work area, and a status bar.
 * The work area shows the active DocTabs tab when there is one, and otherwise the section in
 * selected. Side-menu clicks and MenuRequest both set selected and call DocTabs.tampilkanMenu,
 * which brings the section back into view over the tabs. Startup effects check the license, load
 * the location count and watch HelpRequest, whose title opens the help dialog at the end.
 */
package snr.keikopos.feature

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.BuildKonfig
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.help.HelpData
import snr.keikopos.feature.help.HelpDialog
import snr.keikopos.feature.help.HelpRequest
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.desktop.DesktopMenuBar
import snr.keikopos.global.desktop.DesktopStatusBar

/**
 * Layar utama sesudah login user: menu samping bagian (Home, Master Data, Transaksi, Laporan,
 * Tools), area kerja berisi tab dokumen ([DocTabs]) atau bagian terpilih, bilah status, logout.
 */
class MainScreen : Screen {

    companion object {
        /** Peringatan batas tenant "small" sudah tampil sekali selama aplikasi berjalan. */
        var smallWarningShownOnce = false

        /** Bagian menu samping, urut tampil. */
        val MENU = listOf(NavigationItem.Home, NavigationItem.MasterData, NavigationItem.Transaksi, NavigationItem.Laporan, NavigationItem.Tools)
    }

    @Composable
    override fun Content() {
        val sessionManager = LocalSessionManager.current
        val navigator = LocalNavigator.currentOrThrow
        // Selection is held per screen instance, so each new MainScreen starts at Home.
        var selected by remember { mutableStateOf(NavigationItem.Home) }
        // Shows 1 until loadLokasiCount fills in the real count.
        val lokasiCount = remember { mutableIntStateOf(1) }
        val licenseExpiryDays = remember { mutableIntStateOf(0) }
        val showLicenseExpiryWarning = remember { mutableStateOf(false) }
        // derivedStateOf reduces the HelpRequest title to a boolean, so the effect keyed on it
        // restarts only when a request appears or ends, not on every title change.
        val mintaBantuan = remember { derivedStateOf { HelpRequest.judul != null } }
        val showHelp = remember { mutableStateOf(false) }

        // Masa aktif diperbarui dari server lalu diperiksa: habis → kembali ke login master.
        LaunchedEffect(Unit) {
            licenseExpiryCheck(sessionManager)
            // Receives the navigator plus the two states that drive the expiry banner below.
            licenseExpiryWarning(sessionManager, navigator, licenseExpiryDays, showLicenseExpiryWarning)
        }
        LaunchedEffect(Unit) { loadLokasiCount(lokasiCount) }
        LaunchedEffect(mintaBantuan.value) { bantuanHelpEffect(mintaBantuan, showHelp) }
        // Section diminta lewat MenuRequest (pintasan/pencarian Home): pindah ke section itu.
        LaunchedEffect(snr.keikopos.feature.sections.MenuRequest.bagian) {
            // Clearing bagian after the switch returns the effect's key to null, so a later
            // request for the same section still changes the key and runs again.
            snr.keikopos.feature.sections.MenuRequest.bagian?.let { selected = it; DocTabs.tampilkanMenu(); snr.keikopos.feature.sections.MenuRequest.bagian = null }
        }

        // Only the user part of the session and the remembered credentials are cleared; the other
        // session values are left as they are.
        fun logout() {
            sessionManager.userId = null
            sessionManager.userName = null
            sessionManager.level = null
            sessionManager.rememberedUserName = null
            sessionManager.rememberedPassword = null
            sessionManager.rememberMeUser = false
            // Resetting DocTabs keeps the previous user's open tabs from carrying over to the next
            // user.
            DocTabs.reset()
            // A null session id becomes an empty masterUid.
            navigator.replaceAll(LoginScreen(sessionManager.id ?: ""))
        }

        // DocTabsKeyHandler sees each key first. The palette handler runs only when the first
        // returns false, and a true result consumes the event before children receive it.
        Column(Modifier.fillMaxSize().onPreviewKeyEvent { DocTabsKeyHandler(it) || TombolPaletKeyHandler(it) }) {
            DesktopMenuBar(brand = sessionManager.storeName.ifBlank { "POS" }, right = {
                snr.keikopos.feature.sections.home_desktop.TombolCariBilahAtas()
                Text(sessionManager.userName.orEmpty(), style = MaterialTheme.typography.labelLarge)
                Row(Modifier.clickable { logout() }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text("Logout", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 6.dp))
                }
            })
            // The flag and the day count are both set by licenseExpiryWarning.
            if (showLicenseExpiryWarning.value) {
                CommonErrorBanner(
                    message = "Masa aktif lisensi tinggal ${licenseExpiryDays.intValue} hari. Perpanjang sebelum berakhir.",
                    modifier = Modifier.padding(8.dp)
                )
            }
            Row(Modifier.weight(1f).fillMaxWidth()) {
                Column(Modifier.width(220.dp).fillMaxHeight().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    MENU.forEach { item ->
                        NavigationDrawerItem(
                            label = { Text(item.title) },
                            icon = { Icon(item.icon, contentDescription = null) },
                            selected = item == selected && DocTabs.activeTab == null,
                            onClick = {
                                selected = item
                                DocTabs.tampilkanMenu()
                            }
                        )
                    }
                    Text(
                        "Lokasi: ${sessionManager.lokasi.ifBlank { "-" }} (${lokasiCount.intValue} lokasi)",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(12.dp)
                    )
                }
                VerticalDivider()
                Column(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
                    DocTabs.SectionTabBar(accentColor = MaterialTheme.colorScheme.primary, toggleWidth = 240.dp, toggleHeight = 36.dp)
                    Box(Modifier.fillMaxSize()) {
                        snr.keikopos.feature.sections.home_desktop.PaletPencarianPintar(sessionManager.currentHakAkses, Modifier.fillMaxWidth())
                        // An active tab takes the whole content area and is given its own id.
                        val tab = DocTabs.activeTab
                        if (tab != null) {
                            tab.content(tab.id)
                        } else {
                            when (selected) {
                                NavigationItem.Home -> snr.keikopos.feature.sections.HomeSection(sessionManager, onNavigate = { selected = it })
                                NavigationItem.Dashboard -> snr.keikopos.feature.sections.DashboardSection(onNavigate = { selected = it })
                                NavigationItem.MasterData -> snr.keikopos.feature.sections.MasterDataSection(sessionManager)
                                NavigationItem.Transaksi -> snr.keikopos.feature.sections.TransaksiSection(sessionManager)
                                NavigationItem.Laporan -> snr.keikopos.feature.sections.LaporanSection(sessionManager, onNavigate = { selected = it })
                                NavigationItem.Tools -> snr.keikopos.feature.sections.ToolsSection(sessionManager, isWideScreen = snr.keikopos.global.CommonUiDimens.isWideScreen())
                                NavigationItem.Setting -> snr.keikopos.feature.sections.SettingsScreen()
                            }
                        }
                    }
                }
            }
            DesktopStatusBar(
                tenant = sessionManager.muEmail,
                lokasi = sessionManager.lokasi,
                mode = sessionManager.operationMode,
                sumberData = null,
                terminal = sessionManager.terminalId,
                user = sessionManager.userName,
                level = sessionManager.level,
                masaAktif = sessionManager.muExpired,
                versi = BuildKonfig.APP_VERSION,
            )
        }

        val judulBantuan = HelpRequest.judul
        // The dialog needs both the local flag and a current title. listOfNotNull gives an empty
        // list when HelpData has no entry for the title. Closing resets the flag and calls
        // HelpRequest.tutup, which ends the request the effect above watches.
        if (showHelp.value && judulBantuan != null) {
            HelpDialog(judulBantuan, listOfNotNull(HelpData.item(judulBantuan)?.second)) {
                showHelp.value = false
                HelpRequest.tutup()
            }
        }
    }
}

/** Isi bagian yang belum masuk build. */
@Composable
private fun BelumTersedia(item: NavigationItem) {
    // Fills the area and centers the section title with a not-available note.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("${item.title}: belum tersedia", style = MaterialTheme.typography.titleMedium)
    }
}
