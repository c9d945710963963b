/*
 * Builds the approver list for this screen: users whose level appears among levels granted
 * "Editing", with the first such user preselected, all stored in the auth part of the state.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.UserEntity

// Opens the authorization prompt with the users whose level holds the "Editing" permission.
internal suspend fun ReturJualViewModel.checkAuthorization() {
    val all = userRepository.getAllUsers()
    val hakAkses = hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
    // A null user level is compared as an empty string, so it matches only if a permitted level is
    // itself empty.
    val allowed = all.filter { (it.level ?: "") in hakAkses }
    val allowedUsers = allowed.map { UserEntity(it.id, it.userId, it.userName, it.password, it.level.orEmpty(), it.rowVersion, it.isDeleted, 0) }
    // No allowed users leaves the selection null.
    val selectedAuthUser = allowed.firstOrNull()?.let { UserEntity(it.id, it.userId, it.userName, it.password, it.level.orEmpty(), it.rowVersion, it.isDeleted, 0) }
    state = state.copy(authState = state.authState.copy(true, allowedUsers, selectedAuthUser, "", null))
}
