package snr.keikopos.feature.produksi

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] content-type default: selalu `null`.
 * Kelas biasa — pengganti lambda `{ null }`.
 */
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
