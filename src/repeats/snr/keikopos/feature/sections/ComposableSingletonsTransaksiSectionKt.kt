/*
 * Keeps a set of ready-made composable functions, each taking a tab id and showing one document
 * screen inside that tab. Every entry follows the same path: the tab id arrives, a close callback
 * bound to that id is remembered, and the screen gets that callback as its only argument, so
 * pressing back asks DocTabs.closeScreen to remove exactly that tab. The entries share no state
 * with each other, and DocTabs is their only common dependency. Because the values live in an
 * object, each is built once and reused by every caller instead of being rebuilt on each
 * recomposition.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.remember
import snr.keikopos.feature.akuntansi.jurnal.JurnalTransaksiScreen
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierScreen
import snr.keikopos.feature.produksi.SPKScreen
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroScreen
import snr.keikopos.feature.transaksi.expedisi.ExpedisiScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pecah_stock.PecahStockScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianScreen
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.resep.ResepScreen
import snr.keikopos.feature.transaksi.resto.ReservasiScreen
import snr.keikopos.feature.transaksi.resto.StockUsageScreen
import snr.keikopos.feature.transaksi.returbeli.ReturBeliScreen
import snr.keikopos.feature.transaksi.returjual.ReturJualScreen
import snr.keikopos.feature.transaksi.service_ticket.DiagnostikScreen
import snr.keikopos.feature.transaksi.service_ticket.ReminderServisScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceDashboardScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceHistoryScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketScreen
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierScreen

/**
 * The backtick names with dollar signs break the usual naming inspections, and each `as` cast from
 * the composableLambdaInstance result to a typed function cannot be checked at runtime, so these
 * warnings are silenced for the whole object.
 */
@Suppress("FunctionName", "NonJavaIdentifierParameterName", "UNCHECKED_CAST", "ObjectPropertyName")
internal object `ComposableSingletons$TransaksiSectionKt` {
    /**
     * The first argument is the key Compose uses to identify this lambda's group, and each entry
     * here carries its own distinct key; two entries with the same key could have their slot state
     * mixed up. The false argument marks the instance as untracked, which fits because the block
     * captures nothing from outside and reads only its tabId parameter.
     */
    internal val `lambda$1904130775`: @Composable (String) -> Unit = composableLambdaInstance(
        1904130775,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        // The screen receives only the close callback and not the tab id itself, so it can leave
        // its tab but has no way to read or change which tab it is in.
        PembelianScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1425273704`: @Composable (String) -> Unit = composableLambdaInstance(
        -1425273704,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        // This report screen comes from the laporan package rather than a transaction package, yet
        // it is opened and closed through the same tab callback as the others.
        StokPerSupplierScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-459710887`: @Composable (String) -> Unit = composableLambdaInstance(
        -459710887,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ReturJualScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$505851930`: @Composable (String) -> Unit = composableLambdaInstance(
        505851930,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ReturBeliScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$1471414747`: @Composable (String) -> Unit = composableLambdaInstance(
        1471414747,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        UangMukaSupplierScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1857989732`: @Composable (String) -> Unit = composableLambdaInstance(
        -1857989732,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ExpedisiScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-892426915`: @Composable (String) -> Unit = composableLambdaInstance(
        -892426915,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        BilyetGiroScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1645498477`: @Composable (String) -> Unit = composableLambdaInstance(
        -1645498477,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        BiayaOperasionalScreen(onBack)
    } as @Composable (String) -> Unit

    /**
     * KasKeluarScreen and KasMasukScreen, in the next entry, are both imported from the kas_keluar
     * package, but each has its own entry and key, so each opens as separate tab content.
     */
    internal val `lambda$-679935660`: @Composable (String) -> Unit = composableLambdaInstance(
        -679935660,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        KasKeluarScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$285627157`: @Composable (String) -> Unit = composableLambdaInstance(
        285627157,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        KasMasukScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$1251189974`: @Composable (String) -> Unit = composableLambdaInstance(
        1251189974,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        PenerimaanPiutangScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-2078214505`: @Composable (String) -> Unit = composableLambdaInstance(
        -2078214505,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        PembayaranHutangScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1112651688`: @Composable (String) -> Unit = composableLambdaInstance(
        -1112651688,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        TransferStockScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-147088871`: @Composable (String) -> Unit = composableLambdaInstance(
        -147088871,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        PecahStockScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$818473946`: @Composable (String) -> Unit = composableLambdaInstance(
        818473946,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        StockOpnameScreen(onBack)
    } as @Composable (String) -> Unit

    /**
     * The two journal screens from the akuntansi package follow here. Their callbacks close only
     * their own tab, so leaving one journal screen leaves any other open tabs in place.
     */
    internal val `lambda$1784036763`: @Composable (String) -> Unit = composableLambdaInstance(
        1784036763,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        JurnalTransaksiScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1545367716`: @Composable (String) -> Unit = composableLambdaInstance(
        -1545367716,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ProsesJurnalScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1777822222`: @Composable (String) -> Unit = composableLambdaInstance(
        -1777822222,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        StockUsageScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-812259405`: @Composable (String) -> Unit = composableLambdaInstance(
        -812259405,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ReservasiScreen(onBack)
    } as @Composable (String) -> Unit

    /**
     * SPKScreen lives in the produksi package and is wired exactly like the transaction screens,
     * with no extra arguments.
     */
    internal val `lambda$153303412`: @Composable (String) -> Unit = composableLambdaInstance(
        153303412,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        SPKScreen(onBack)
    } as @Composable (String) -> Unit

    /**
     * The entries from ServiceTicketScreen through ReminderServisScreen all come from the
     * service_ticket package. Each still remembers its own callback, so closing one service view
     * does not close another one open beside it.
     */
    internal val `lambda$1118866229`: @Composable (String) -> Unit = composableLambdaInstance(
        1118866229,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ServiceTicketScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$2084429046`: @Composable (String) -> Unit = composableLambdaInstance(
        2084429046,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        DiagnostikScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-1244975433`: @Composable (String) -> Unit = composableLambdaInstance(
        -1244975433,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ServiceHistoryScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$-279412616`: @Composable (String) -> Unit = composableLambdaInstance(
        -279412616,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ServiceDashboardScreen(onBack)
    } as @Composable (String) -> Unit

    internal val `lambda$686150201`: @Composable (String) -> Unit = composableLambdaInstance(
        686150201,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ReminderServisScreen(onBack)
    } as @Composable (String) -> Unit

    /**
     * This is the last entry. Any screen added to this set needs the same three parts: a key that
     * no other entry uses, the close callback remembered and keyed on tabId, and the cast to the
     * declared type.
     */
    internal val `lambda$1651713018`: @Composable (String) -> Unit = composableLambdaInstance(
        1651713018,
        false,
    ) @Composable { tabId: String ->
        val onBack = remember(tabId) { { DocTabs.closeScreen(tabId) } }
        ResepScreen(onBack)
    } as @Composable (String) -> Unit
}
