package snr.keikopos.models

import kotlinx.serialization.Serializable

/** User toko (kasir/admin) dengan level hak aksesnya. */
@Serializable
data class UsersModel(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
) {
    /** Salinan dengan nama lain kolom form user (name = userName, role = level, code = userId); level null = "". */
    fun copy(
        id: String = this.id, userId: String = this.userId, code: String = userId, userName: String = this.userName,
        name: String = userName, password: String = this.password, level: String? = this.level, role: String? = level,
        rowVersion: Long = this.rowVersion, isDeleted: Int = this.isDeleted,
    ): UsersModel = UsersModel(id, code, name, password, role.orEmpty(), rowVersion, isDeleted)
}

/** Nama lain [UsersModel] yang dipakai sebagian layar user. */
typealias UserModel = UsersModel
