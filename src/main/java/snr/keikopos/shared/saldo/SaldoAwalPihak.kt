package snr.keikopos.shared.saldo

/** Saldo awal per pihak (supplier/customer) yang dikunci untuk kartu hutang/piutang. */
object SaldoAwalPihak {
    /** Kunci peta saldo awal: jenis pihak ("S" supplier, "C" customer) dan kodenya, mis. `S:SUP01`. */
    fun kunciPeta(jenis: String, kode: String): String = "$jenis:$kode"
}
