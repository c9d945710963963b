/*
 * Maps a list index to the key of the user at that index.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.UsersModel

class ItemKeyLookup(
    private val key: (UsersModel) -> Any,
    private val items: List<UsersModel>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws from List.get.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
