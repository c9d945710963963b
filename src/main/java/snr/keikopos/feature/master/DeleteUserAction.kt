/*
 * Suspends while running the given delete callback once, adding nothing around it.
 */
package snr.keikopos.feature.master

suspend fun deleteUserAction(
    deleteUser: suspend () -> Unit
) {
    deleteUser()
}
