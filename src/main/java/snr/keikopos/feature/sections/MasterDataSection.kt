/*
 * Shows the master-data menu and opens the module the user picks. MasterMenuGrid builds the list
 * of cards from the session's access rights and business type, and draws it either as the Android
 * menu grid or as a lazy card grid. Each tap passes the card title to an onNavigate callback.
 * MasterDataSection supplies that callback, bukaMenu, which opens the module in one of three ways:
 * as a document tab, as a pushed fullscreen screen, or by setting currentSubScreen so the module
 * replaces the grid inside this section. currentSubScreen is the state shared across the section,
 * and the back handler, the AppState.subScreenOpen flag and the animated swap between grid and
 * module all follow it; a pending MenuRequest can also drive bukaMenu.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.akuntansi.coa.CoAFullScreenBinding
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountFullScreenBinding
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.master.BiayaFullScreenBinding
import snr.keikopos.feature.master.BiayaScreen
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.feature.master.DeviceFullScreenBinding
import snr.keikopos.feature.master.DeviceScreen
import snr.keikopos.feature.master.EDCFullScreenBinding
import snr.keikopos.feature.master.EDCScreen
import snr.keikopos.feature.master.HakAksesFullScreenBinding
import snr.keikopos.feature.master.HakAksesScreen
import snr.keikopos.feature.master.JenisFullScreenBinding
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.master.LokasiFullScreenBinding
import snr.keikopos.feature.master.LokasiScreen
import snr.keikopos.feature.master.MejaFullScreenBinding
import snr.keikopos.feature.master.MejaScreen
import snr.keikopos.feature.master.MekanikFullScreenBinding
import snr.keikopos.feature.master.MekanikScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.PerusahaanScreen
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.feature.master.UserFullScreenBinding
import snr.keikopos.feature.master.UserScreen
import snr.keikopos.feature.master.WarrantyFullScreenBinding
import snr.keikopos.feature.master.WarrantyScreen
import snr.keikopos.feature.ppob.PpobHargaScreen
import snr.keikopos.feature.produksi.BOMFullScreenBinding
import snr.keikopos.feature.produksi.BOMScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.RekananFullScreenBinding
import snr.keikopos.feature.produksi.RekananScreen
import snr.keikopos.feature.sections.home_android.KonteksMenu
import snr.keikopos.feature.sections.home_android.MenuAndroidGrid
import snr.keikopos.feature.sections.home_android.MenuEntriAndroid
import snr.keikopos.feature.sections.home_android.sorotanSering
import snr.keikopos.feature.sections.home_android.tampilMenu
import snr.keikopos.feature.sections.home_android.warnaKartuMenu
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketFullScreenBinding
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.menuColumns
import snr.keikopos.global.menuVerticalSpacing
import snr.keikopos.util.BackHandler

// --- Grid Menu ---
@Composable
private fun MasterMenuGrid(sessionManager: SessionManager, onNavigate: (String) -> Unit) {

    // Access profile of the signed-in user. When it is null, every hasPermission check below falls
    // back to false, so no card is listed at all.
    val hak = sessionManager.currentHakAkses

    // Labels that depend on the business type. labels.bom becomes the BOM card's title, while
    // labels.rekanan only changes the Rekanan card's description, so routing must match the BOM
    // card on labels.bom and not on a fixed string.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)

    val tipeUsaha =  sessionManager.currentPerusahaan?.tipeUsaha
    // Used as a remember key so that card colors from warnaKartuMenu are recomputed when the
    // theme's onSurface color changes.
    val surfaceColor = MaterialTheme.colorScheme.onSurface
    // Menu context for the current business type; tampilMenu uses it together with labels to
    // decide, per title, whether a card fits this kind of business.
    val konteksMenu = KonteksMenu(tipeUsaha)
    // Rebuilt only when the access profile, the onSurface color or the business type changes.
    // labels and konteksMenu are both derived from tipeUsaha, so that key covers them too. Cards
    // are dropped first for a missing permission and then for not fitting the business context,
    // and the declared order is kept. Several permission keys differ from the card title: Garansi
    // checks Warranty, User checks Users, Hak Akses checks Akses, and Connected CoA checks
    // ConnectedAccount.
    val menuItems = remember(hak, surfaceColor, tipeUsaha) {
        // Each entry holds the title (also the routing key), a description, an icon, a list of
        // short strings, a card color from warnaKartuMenu keyed by section and a fixed name, and
        // the access flag.
        listOf(
            MasterMenuItem("Barang", "Kelola data barang.", Icons.Default.Inventory2,
                listOf("Inv", "Stok"), warnaKartuMenu(NavigationItem.MasterData, "Barang", surfaceColor),
                hak?.hasPermission("Barang") ?: false
            ),
            MasterMenuItem("Device", "Perangkat pelanggan.", Icons.Default.Computer,
                listOf("Dev"), warnaKartuMenu(NavigationItem.MasterData, "Device", surfaceColor),
                hak?.hasPermission("Device") ?: false
            ),
            MasterMenuItem("Mekanik", "Teknisi & tarif per jam.", Icons.Default.Build,
                listOf("Mek", "Teknisi"), warnaKartuMenu(NavigationItem.MasterData, "Mekanik", surfaceColor),
                hak?.hasPermission("Mekanik") ?: false
            ),
            MasterMenuItem("Garansi", "Garansi & klaim spare part.", Icons.Default.Verified,
                listOf("Gar", "Warranty"), warnaKartuMenu(NavigationItem.MasterData, "Garansi", surfaceColor),
                hak?.hasPermission("Warranty") ?: false
            ),
            MasterMenuItem("Jenis", "Kategori barang.", Icons.Default.Category,
                listOf("Kat"), warnaKartuMenu(NavigationItem.MasterData, "Jenis", surfaceColor),
                hak?.hasPermission("Jenis") ?: false
            ),
            MasterMenuItem(labels.bom, "Kelola ${labels.bom}.", Icons.AutoMirrored.Filled.ListAlt,
                listOf("Prod"), warnaKartuMenu(NavigationItem.MasterData, "BOM", surfaceColor),
                hak?.hasPermission("BOM") ?: false
            ),
            MasterMenuItem("Customer", "Data pelanggan.", Icons.Outlined.People,
                listOf("Mbr"), warnaKartuMenu(NavigationItem.MasterData, "Customer", surfaceColor),
                hak?.hasPermission("Customer") ?: false
            ),
            MasterMenuItem("Supplier", "Data pemasok.", Icons.Outlined.LocalShipping,
                listOf("Log"), warnaKartuMenu(NavigationItem.MasterData, "Supplier", surfaceColor),
                hak?.hasPermission("Supplier") ?: false
            ),
            MasterMenuItem("Rekanan", "Kelola ${labels.rekanan}.", Icons.Outlined.Handshake,
                listOf("Rek", "Partner"), warnaKartuMenu(NavigationItem.MasterData, "Rekanan", surfaceColor),
                hak?.hasPermission("Rekanan") ?: false
            ),
            MasterMenuItem("Meja", "Meja restoran.", Icons.Default.TableChart,
                listOf("Mja"), warnaKartuMenu(NavigationItem.MasterData, "Meja", surfaceColor),
                hak?.hasPermission("Meja") ?: false
            ),
            MasterMenuItem("Perusahaan", "Profil identitas.", Icons.Default.Business,
                listOf("Id"), warnaKartuMenu(NavigationItem.MasterData, "Perusahaan", surfaceColor),
                hak?.hasPermission("Perusahaan") ?: false
            ),
            MasterMenuItem("Lokasi", "Cabang outlet.", Icons.Default.Storefront,
                listOf("Out"), warnaKartuMenu(NavigationItem.MasterData, "Lokasi", surfaceColor),
                hak?.hasPermission("Lokasi") ?: false
            ),
            MasterMenuItem("User", "Atur pengguna.", Icons.Outlined.Person,
                listOf("Acc"), warnaKartuMenu(NavigationItem.MasterData, "User", surfaceColor),
                hak?.hasPermission("Users") ?: false
            ),
            MasterMenuItem("Hak Akses", "Atur peran pengguna.", Icons.Default.Security,
                listOf("Sec"), warnaKartuMenu(NavigationItem.MasterData, "Hak Akses", surfaceColor),
                hak?.hasPermission("Akses") ?: false
            ),
            MasterMenuItem("EDC", "Kelola mesin EDC.", Icons.Default.CreditCard,
                listOf("Pay", "Non-Tunai"), warnaKartuMenu(NavigationItem.MasterData, "EDC", surfaceColor),
                hak?.hasPermission("EDC") ?: false
            ),
            MasterMenuItem("Biaya", "Biaya Operasional.", Icons.Outlined.Receipt,
                listOf("Ops"), warnaKartuMenu(NavigationItem.MasterData, "Biaya", surfaceColor),
                hak?.hasPermission("Biaya") ?: false
            ),
            MasterMenuItem("CoA", "Daftar akun", Icons.Default.AccountBalance,
                listOf("Acc", "Akun"), warnaKartuMenu(NavigationItem.MasterData, "CoA", surfaceColor),
                hak?.hasPermission("CoA") ?: false
            ),
            MasterMenuItem("Connected CoA", "Akun default transaksi", Icons.Default.Link,
                listOf("Acc", "Link"), warnaKartuMenu(NavigationItem.MasterData, "Connected CoA", surfaceColor),
                hak?.hasPermission("ConnectedAccount") ?: false
            ),
            // PPOB — hanya muncul untuk user dengan izin PpobHarga.
            MasterMenuItem("PPOB", "Margin produk PPOB.", Icons.Default.Payments,
                listOf("Pulsa", "Margin"), warnaKartuMenu(NavigationItem.MasterData, "PPOB", surfaceColor),
                hak?.hasPermission("PpobHarga") ?: false
            )
        ).filter { item -> item.hasAccess }
            .filter { item -> tampilMenu(NavigationItem.MasterData, item.title, labels, konteksMenu) }
    }

    // Android layar sempit: grid menu Android dengan sorotan menu yang sering dipakai
    if (CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen) {
        // Mapped again on every recomposition into the Android grid's entry type. Only title,
        // description, icon and color carry over, and the title is what comes back through
        // onClick.
        val items = menuItems.map { MenuEntriAndroid(it.title, it.description, it.icon, it.color) }
        // The highlight of often-used menus is computed from the visible titles only, and it is
        // recomputed when the filtered list changes.
        val sorotan = remember(menuItems) { sorotanSering(menuItems.map { it.title }) }
        MenuAndroidGrid(
            items = items,
            onClick = { onNavigate(it) },
            modifier = Modifier.padding(top = CommonUiDimens.topPadding),
            sorotan = sorotan
        )
        // Returning here keeps the lazy grid below from being composed on narrow Android screens.
        return
    }

    val gridCells = if (CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen) {
        GridCells.Fixed(3)
    } else {
        // Adaptive cells are at least 240dp wide on wide screens and at least 160dp otherwise. The
        // result goes through menuColumns before it reaches the grid.
        GridCells.Adaptive(if (CommonUiDimens.isWideScreen) 240.dp else 160.dp)
    }
    // Fills the section below the shared top padding. Vertical spacing passes through
    // menuVerticalSpacing, while horizontal spacing uses spacingMd directly.
    LazyVerticalGrid(
        columns = menuColumns(gridCells),
        modifier = Modifier
            .fillMaxSize()
            .padding(top = CommonUiDimens.topPadding),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(menuVerticalSpacing(CommonUiDimens.spacingMd)),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // No key is given, so items are identified by their position in the list. animateItem
        // animates cards when the filtered list changes. A tap reports the card title, which is
        // the string bukaMenu matches on.
        items(menuItems) { item ->
            VerticalFeatureCard(
                title = item.title,
                description = item.description,
                icon = item.icon,
                iconColor = item.color,
                onClick = { onNavigate(item.title) },
                modifier = Modifier.animateItem()
            )
        }
    }
}

// --- Master Data Section ---
@Composable
fun MasterDataSection(sessionManager: SessionManager) {
    // Title of the module shown inside this section, or null while the menu grid is shown. It is
    // held with remember only, so it lasts across recompositions but not once the section leaves
    // the composition.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Intercepts back only while a module is open, so back closes the module and returns to the
    // grid. While the grid is shown, back is left to other handlers.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    // Runs after each change of currentSubScreen and mirrors into the global AppState flag whether
    // a module is open.
    LaunchedEffect(currentSubScreen) {
        AppState.subScreenOpen = currentSubScreen != null
    }

    // Label dinamis sesuai tipe usaha — dipakai di judul tab & item menu.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)

    // Voyager navigator of the enclosing screen; currentOrThrow throws if this section is composed
    // without one.
    val navigator = LocalNavigator.currentOrThrow
    // Routing callback shared by grid taps and menu requests, kept across recompositions until the
    // navigator or the labels change. isWide and DocTabs.pakaiTab are read on each call rather
    // than when the lambda is created, so a rotation or a change to the tab setting applies to the
    // next tap. Each module is routed in this order of priority: a document tab when tabs are on;
    // otherwise a pushed fullscreen screen on a narrow screen or small-tablet landscape; otherwise
    // the in-section sub-screen.
    val bukaMenu: (String) -> Unit = remember(navigator, labels) {
        { title ->
            // Tab dokumen bila aktif; selain itu layar sempit (atau small-tablet landscape)
            // push fullscreen, layar lebar tampil sebagai sub-screen di section ini.
            val isWide =
                CommonUiDimens.isWideScreen && !AppState.responsiveProfile.isSmallTabletLandscape
            val useTabs = DocTabs.pakaiTab
            // Branches are tried from top to bottom against the card title. A title with no
            // branch, such as PPOB, reaches the else branch and always opens in-section, even when
            // tabs are on or the screen is narrow.
            when (title) {
                "Barang" -> {
                    // Each tab gets a fixed id and a title, and the tab's content closes itself
                    // through DocTabs.closeActive. Example: with tabs off and isWide false,
                    // BarangFullScreenBinding is pushed. With tabs off and isWide true,
                    // currentSubScreen becomes Barang, and AnimatedContent swaps the grid for
                    // BarangScreen.
                    if (useTabs) DocTabs.openScreen("MasterBarang", "Master Barang") { BarangScreen({ DocTabs.closeActive() }) } else if (!isWide) navigator.push(
                        BarangFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Device" -> {
                    // Device's second callback opens a new-ticket tab with id TiketBaru from
                    // inside the device tab. In sub-screen mode, the same callback instead closes
                    // the sub-screen and pushes the fullscreen ticket screen.
                    if (useTabs) DocTabs.openScreen("MasterDevice", "Master Device") {
                        DeviceScreen(
                            { DocTabs.closeActive() },
                            { DocTabs.openScreen("TiketBaru", "Tiket Baru") { ServiceTicketScreen({ DocTabs.closeActive() }) } })
                    } else if (!isWide) navigator.push(
                        DeviceFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Mekanik" -> {
                    if (useTabs) DocTabs.openScreen("MasterMekanik", "Master Mekanik") {
                        MekanikScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        MekanikFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Garansi" -> {
                    // The card is titled Garansi, but the tab's screens and the permission use the
                    // Warranty names.
                    if (useTabs) DocTabs.openScreen("MasterGaransi", "Master Garansi") {
                        WarrantyScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        WarrantyFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Jenis" -> {
                    if (useTabs) DocTabs.openScreen("MasterJenis", "Master Jenis") {
                        JenisScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        JenisFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Customer" -> {
                    if (useTabs) DocTabs.openScreen("MasterCustomer", "Master Customer") {
                        CustomerScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        CustomerFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Supplier" -> {
                    if (useTabs) DocTabs.openScreen("MasterSupplier", "Master Supplier") {
                        SupplierScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        SupplierFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "User" -> {
                    if (useTabs) DocTabs.openScreen("MasterUser", "Master User") {
                        UserScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        UserFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Hak Akses" -> {
                    if (useTabs) DocTabs.openScreen("MasterHakAkses", "Master Hak Akses") {
                        HakAksesScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        HakAksesFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "EDC" -> {
                    if (useTabs) DocTabs.openScreen("MasterEDC", "Master EDC") {
                        EDCScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        EDCFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Biaya" -> {
                    if (useTabs) DocTabs.openScreen("MasterBiaya", "Master Biaya") {
                        BiayaScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        BiayaFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Perusahaan" -> {
                    if (useTabs) DocTabs.openScreen("MasterPerusahaan", "Master Perusahaan") {
                        PerusahaanScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        PerusahaanFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Lokasi" -> {
                    if (useTabs) DocTabs.openScreen("MasterLokasi", "Master Lokasi") {
                        LokasiScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        LokasiFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "CoA" -> {
                    if (useTabs) DocTabs.openScreen("MasterCoA", "Master CoA") {
                        CoAScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        CoAFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Connected CoA" -> {
                    // The tab id MasterConnectedAccount differs from the card title Connected CoA;
                    // the title stays the routing key for the sub-screen.
                    if (useTabs) DocTabs.openScreen(
                        "MasterConnectedAccount",
                        "Master Connected CoA"
                    ) { ConnectedAccountScreen({ DocTabs.closeActive() }) } else if (!isWide) navigator.push(
                        ConnectedAccountFullScreenBinding()
                    ) else currentSubScreen = title
                }

                // labels.bom is not a constant, so this branch matches whatever title the current
                // business type gives the BOM card. If that text equals one of the earlier titles,
                // the earlier branch wins.
                labels.bom -> { // label dinamis
                    // The tab id stays MasterBOM, while the tab title follows the label.
                    if (useTabs) DocTabs.openScreen("MasterBOM", "Master ${labels.bom}") {
                        BOMScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        BOMFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Rekanan" -> {
                    if (useTabs) DocTabs.openScreen("MasterRekanan", "Master Rekanan") {
                        RekananScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        RekananFullScreenBinding()
                    ) else currentSubScreen = title
                }

                "Meja" -> {
                    if (useTabs) DocTabs.openScreen("MasterMeja", "Master Meja") {
                        MejaScreen({ DocTabs.closeActive() })
                    } else if (!isWide) navigator.push(
                        MejaFullScreenBinding()
                    ) else currentSubScreen = title
                }

                else -> currentSubScreen = title // fallback
            }
        }
    }
    // Buka sub-modul yang diminta lewat MenuRequest bila tujuannya section ini.
    val request = MenuRequest.pending
    // Keyed on MenuRequest.pending, so the effect runs on entry and again each time the pending
    // value changes. A key addressed to MasterData is routed exactly like a grid tap.
    LaunchedEffect(request) {
        // A null result means there is no request for this section, and nothing opens.
        val key = MenuRequest.ambil(NavigationItem.MasterData) ?: return@LaunchedEffect
        bukaMenu(key)
    }

    // Swaps between the grid and the open module. When a module opens, the new content slides up
    // from one full height below while the old content slides out upward. When it closes (target
    // null), the directions reverse. Both directions also fade.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically { height -> height } + fadeIn()) togetherWith (
                        slideOutVertically { height -> -height } + fadeOut())
            } else {
                (slideInVertically { height -> -height } + fadeIn()) togetherWith (
                        slideOutVertically { height -> height } + fadeOut())
            }
        },
        label = "MasterDataNav"
    ) { screen ->
        when (screen) {
            // The grid receives bukaMenu, so every card tap goes through the same choice of tab,
            // push or sub-screen.
            null -> MasterMenuGrid(sessionManager, bukaMenu)
            "Barang" -> BarangScreen({ currentSubScreen = null })
            "Device" -> DeviceScreen(
                { currentSubScreen = null },
                { currentSubScreen = null; navigator.push(ServiceTicketFullScreenBinding()) })

            "Mekanik" -> MekanikScreen { currentSubScreen = null }
            "Garansi" -> WarrantyScreen { currentSubScreen = null }
            "Jenis" -> JenisScreen({ currentSubScreen = null })
            "Customer" -> CustomerScreen { currentSubScreen = null }
            "Supplier" -> SupplierScreen { currentSubScreen = null }
            "User" -> UserScreen { currentSubScreen = null }
            "Hak Akses" -> HakAksesScreen { currentSubScreen = null }
            "EDC" -> EDCScreen { currentSubScreen = null }
            "Biaya" -> BiayaScreen { currentSubScreen = null }
            "Lokasi" -> LokasiScreen { currentSubScreen = null }
            "CoA" -> CoAScreen { currentSubScreen = null }
            "Connected CoA" -> ConnectedAccountScreen { currentSubScreen = null }
            // Matches the same dynamic label that bukaMenu stored in currentSubScreen, so the BOM
            // module opens under whatever name the business type uses.
            labels.bom -> BOMScreen { currentSubScreen = null }
            "Rekanan" -> RekananScreen { currentSubScreen = null }
            "Meja" -> MejaScreen { currentSubScreen = null }
            // PPOB tidak punya cabang di bukaMenu, jadi selalu dibuka sebagai sub-screen.
            "PPOB" -> PpobHargaScreen { currentSubScreen = null }
            "Perusahaan" -> {
                val navigator = LocalNavigator.currentOrThrow
                PerusahaanScreen { currentSubScreen = null }
            }

            else -> {}
        }
    }
}
