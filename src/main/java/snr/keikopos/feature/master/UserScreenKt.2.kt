package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.models.UsersModel

// User list section: a search and sort row, a header row of column titles, a divider and a lazy list.
@Composable
private fun UserListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    terapkanUserKeForm: (UsersModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Toolbar ──────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The first value of each pair is what gets stored in urutKey; the second is the label
            // shown to the user.
            BarisCariUrut(
                isWideScreen.value,
                columnSort = listOf(
                    "userName" to "Username",
                    "userId" to "User ID",
                    "level" to "Level"
                ),
                urutkanBerdasar = urutKey.value,
                onUrutberdasar = { urutKey.value = it },
                isNaik = urutNaik.value,
                onNaik = { urutNaik.value = it },
                cari = { cari ->
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = { searchText.value = it },
                        modifier = cari,
                        placeholder = {
                            Text(
                                "Cari nama / id…",
                                style = MaterialTheme.typography.bodySmall
                            )
                        },
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        textStyle = MaterialTheme.typography.bodySmall
                    )
                }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // ── Header Tabel ──────────────────────────────────────────


        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Header weights (1, 1.5, 1, plus a fixed 48dp) must match the data rows so the
            // columns line up. For example, at 360dp, minus 3 gaps of 8dp and the 48dp column,
            // 288dp is left, giving about 82dp for User id and Level and 123dp for Username.
            Text(
                "User id",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Username",
                modifier = Modifier.weight(1.5f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Level",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )

            // The fixed 48dp matches the edit IconButton width in each row.
            Text(
                "Aksi",
                modifier = Modifier.width(48.dp),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        HorizontalDivider()

        // ── Daftar User ───────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Each item is keyed by userId, so Compose keeps a row's state with its user when
            // sorting or searching reorders the list. LazyColumn throws on a duplicate key, so
            // userId must be unique within filteredUsers.
            items(filteredUsers.value, key = { it.userId }) { user ->

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The row click only acts on narrow screens, where the list sits in a
                            // dialog: it fills the form with this user and then closes the dialog.
                            // On wide screens only the edit button applies a user.
                            if (!isWideScreen.value) {
                                terapkanUserKeForm(user)
                                showListDialog.value = false
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The cell order and weights here must stay in step with the header row above.
                    Text(
                        user.userId,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        user.userName,
                        modifier = Modifier.weight(1.5f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        user.level,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall
                    )

                    // Tombol edit
                    IconButton(
                        onClick = { terapkanUserKeForm(user) },
                        modifier = Modifier.width(48.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}
