/*
 * Content-type function that returns null for every user, giving all items the same type.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.UsersModel

object NullContentType : (UsersModel) -> Void? {
    override fun invoke(item: UsersModel): Void? = null
}
