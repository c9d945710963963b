package snr.keikopos.global

/** Tahap unduhan update di latar, ditampilkan oleh [FloatingPanelUnduhan]. */
enum class FaseUnduhan { TIDAK_ADA, MENGUNDUH, SIAP, GAGAL }
