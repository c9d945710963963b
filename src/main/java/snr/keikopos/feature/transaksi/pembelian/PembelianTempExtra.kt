package snr.keikopos.feature.transaksi.pembelian

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/** Isian form pembelian di luar kepala dan baris nota yang ikut disimpan di snapshot transaksi tertunda. */
@Serializable
data class PembelianTempExtra(
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val selectedLokasi: String? = null,
    val inputNoDo: String? = null,
    val inputKodeProduksi: String? = null,
    val inputTanggal: String? = null,
    val inputBiayaPerolehan: Double? = null,
    val inputBiayaPerolehanHutang: Double? = null,
    val inputTipePpn: String? = null,
    val inputJatuhTempoDays: Int? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val inputTipeBiayaPerolehan: String? = null,
    val selectedExpedisiId: String? = null,
    val selectedUangMukaIds: List<String> = emptyList(),
    val units: List<PembelianUnitSnapshot> = emptyList(),
)

/** Salinan satu unit barang (barang_unit) di snapshot, beserta indeks baris keranjangnya [idx]. */
@Serializable
data class PembelianUnitSnapshot(
    val idx: Int,
    val id: String,
    val kodeBarang: String,
    val barcode: String,
    val nama: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double? = null,
    val lokasi: String? = null,
    val status: String = "TERSEDIA",
    val rekananWip: String? = null,
    val kodeProduksi: String? = null,
    val created: String? = null,
    val modified: Long? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)

/** Bagian state yang perubahannya memicu simpan otomatis snapshot transaksi tertunda. */
data class TempBeliKey(
    val cartItems: List<BeliDetailModel>,
    val beliHead: BeliHeadModel,
    val cartUnits: Map<Int, List<BarangUnitEntity>>,
    val selectedLokasi: String,
    val inputNoDo: String,
    val inputKodeProduksi: String,
    val inputTanggal: String,
    val inputBiayaPerolehan: Double,
    val inputBiayaPerolehanHutang: Double,
    val inputTipePpn: String,
    val inputJatuhTempoDays: Int,
    val metodeBayar: String?,
    val noBG: String?,
    val tglBG: String?,
    val jatuhTempoBG: String?,
    val bankBG: String?,
    val selectedExpedisiId: String?,
    val selectedUangMukaIds: Set<String>,
)
