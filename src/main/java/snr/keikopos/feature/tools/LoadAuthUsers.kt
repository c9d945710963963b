/*
 * Collects the users who may authorize access to settings, then opens the authorization dialog for
 * them. A user is kept only when their level matches the level of an access entry that grants the
 * "Setting" permission. Each kept user is copied with its level made non-null. The dialog state is
 * then reset: the first user is preselected, the password is empty and there is no error.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.UserRepository

internal suspend fun loadAuthUsers(
    userRepository: UserRepository,
    hakAksesRepository: HakAksesRepository,
    authUsers: MutableState<List<UserEntity>>,
    selectedAuthUser: MutableState<UserEntity?>,
    authPasswordInput: MutableState<String>,
    authErrorMessage: MutableState<String?>,
    showAuthDialog: MutableState<Boolean>
) {
    val allUsers = userRepository.getAllUsers()
    val allHak = hakAksesRepository.getAllHakAkses()

    // Level yang memiliki "Setting" access
    val authorizedLevels = allHak
        .filter { it.hasPermission("Setting") }
        .map { it.level }

    // Hanya user dengan "Setting" access yang ditampilkan
    val filteredUsers = allUsers.filter { user ->
        val level = user.level ?: ""
        // A null level is compared as an empty string, so that user is kept only if some entry
        // with that permission has an empty level.
        authorizedLevels.contains(level)
    }.map { user ->
        UserEntity(
            id = user.id,
            userId = user.userId,
            userName = user.userName,
            password = user.password,
            level = user.level ?: "",
            rowVersion = user.rowVersion,
            isDeleted = user.isDeleted,
            0
        )
    }

    SettingScreen.setAuthUsers(authUsers, filteredUsers)
    // The selection reads back the list that was just stored, so an empty result leaves no user
    // selected while the dialog still opens.
    SettingScreen.setSelectedAuthUser(selectedAuthUser, SettingScreen.getAuthUsers(authUsers).firstOrNull())
    SettingScreen.setAuthPasswordInput(authPasswordInput, "")
    SettingScreen.setAuthErrorMessage(authErrorMessage, null)
    SettingScreen.setShowAuthDialog(showAuthDialog, true)
}
