/*
 * Maps a list index to the content type of the user at that index.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.UsersModel

class ItemContentTypeLookup(
    private val contentType: (UsersModel) -> Any?,
    private val items: List<UsersModel>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
