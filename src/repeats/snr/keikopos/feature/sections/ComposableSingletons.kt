/*
 * Holds one long-lived composable lambda per screen, and each lambda takes the id of the document
 * tab that hosts it. Each lambda builds a back callback that closes its own tab through
 * DocTabs.closeScreen and passes that callback to the screen. The screens can therefore close
 * themselves without ever receiving their tab id. deviceScreen also gets a callback that opens a
 * service ticket tab through DocTabs.openScreen, with serviceTicketScreen as that tab's content.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable

import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.master.BiayaScreen
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.feature.master.DeviceScreen
import snr.keikopos.feature.master.EDCScreen
import snr.keikopos.feature.master.HakAksesScreen
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.master.LokasiScreen
import snr.keikopos.feature.master.MejaScreen
import snr.keikopos.feature.master.MekanikScreen
import snr.keikopos.feature.master.PerusahaanScreen
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.feature.master.UserScreen
import snr.keikopos.feature.master.WarrantyScreen
import snr.keikopos.feature.produksi.BOMScreen
import snr.keikopos.feature.produksi.RekananScreen
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketScreen

/**
 * As an object, it creates each lambda below once, and every access returns that same instance,
 * including when one is handed to DocTabs.openScreen as tab content.
 */
internal object ComposableSingletons {

    object MasterDataSectionKt {
        
        /**
         * Keying remember on tId keeps one close callback across recompositions and rebuilds it
         * only when a different tab id arrives, so the callback always closes the tab currently
         * passed in.
         */
        internal val serviceTicketScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            ServiceTicketScreen(onBackButton = onBackButton)
        }
        
        /**
         * Device screen gets two callbacks: one closes its own tab and the other opens the service
         * ticket tab.
         */
        internal val deviceScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            val onOpenServiceTicket = androidx.compose.runtime.remember {
                {
                    // The remember around this call has no key because it uses no tab id: the id
                    // and title are fixed strings, and content reads serviceTicketScreen when the
                    // callback runs, not when this object is built.
                    DocTabs.openScreen(
                        id = "TiketServis",
                        title = "Tiket Servis",
                        content = serviceTicketScreen
                    )
                }
            }
            DeviceScreen(
                onBackButton = onBackButton,
                onCreateServiceTicket = onOpenServiceTicket
            )
        }

        /**
         * From here on, each entry repeats the serviceTicketScreen pattern with a different
         * screen, and the tId-keyed close callback is its only argument.
         */
        internal val barangScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            BarangScreen(onBackButton = onBackButton)
        }

        internal val mekanikScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            MekanikScreen(onBackButton = onBackButton)
        }

        internal val warrantyScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            WarrantyScreen(onBackButton = onBackButton)
        }

        internal val jenisScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            JenisScreen(onBackButton = onBackButton)
        }

        internal val customerScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            CustomerScreen(onBackButton = onBackButton)
        }

        internal val supplierScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            SupplierScreen(onBackButton = onBackButton)
        }

        /**
         * The user and access-rights screens likewise get nothing from this object beyond the
         * close callback.
         */
        internal val userScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            UserScreen(onBackButton = onBackButton)
        }

        internal val hakAksesScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            HakAksesScreen(onBackButton = onBackButton)
        }

        internal val edcScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            EDCScreen(onBackButton = onBackButton)
        }

        internal val biayaScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            BiayaScreen(onBackButton = onBackButton)
        }

        internal val perusahaanScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            PerusahaanScreen(onBackButton = onBackButton)
        }

        internal val lokasiScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            LokasiScreen(onBackButton = onBackButton)
        }

        /**
         * The accounting screens, imported from the akuntansi package, follow the same
         * single-callback pattern.
         */
        internal val coaScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            CoAScreen(onBackButton = onBackButton)
        }

        internal val connectedAccountScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            ConnectedAccountScreen(onBackButton = onBackButton)
        }

        /**
         * The production screens from the produksi package are wired the same way, with no link to
         * other tabs.
         */
        internal val bomScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            BOMScreen(onBackButton = onBackButton)
        }

        internal val rekananScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            RekananScreen(onBackButton = onBackButton)
        }

        /**
         * The last entry follows the same pattern. Only deviceScreen opens another tab, so adding
         * such a link elsewhere means copying its unkeyed remember and DocTabs.openScreen call.
         */
        internal val mejaScreen: @Composable (String) -> Unit = { tId: String ->
            val onBackButton = androidx.compose.runtime.remember(tId) { { DocTabs.closeScreen(tId) } }
            MejaScreen(onBackButton = onBackButton)
        }
    }
}
