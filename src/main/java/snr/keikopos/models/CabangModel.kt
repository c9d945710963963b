package snr.keikopos.models

/** Cabang aktif sesi; program desktop memakai lokasi sesi sebagai cabangnya. */
data class CabangModel(val uraianCabang: String)
