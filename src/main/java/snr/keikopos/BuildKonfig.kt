package snr.keikopos

/**
 * VERSION_CODE matches APP_VERSION with the dots removed, for example 6.6.5 gives 665.
 */
object BuildKonfig {
    /** Versi aplikasi. */
    val APP_VERSION = "6.6.5"

    /** Kode versi numerik. */
    val VERSION_CODE = 665
}
