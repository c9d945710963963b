package snr.keikopos

import androidx.compose.runtime.compositionLocalOf
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.RepositorySwitcher

/** Switcher repository untuk layar; tanpa penyedia = switcher sesi [RepositoryHelper.switcher]. */
val LocalRepositorySwitcher = compositionLocalOf<RepositorySwitcher> { RepositoryHelper.getSwitcher() }
