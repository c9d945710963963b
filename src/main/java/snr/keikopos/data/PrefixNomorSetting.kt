/*
 * Saves the customer and supplier code prefixes off the caller's thread. Each call starts a
 * coroutine on the IO dispatcher that writes through a fresh AppSettingService, and returns its
 * Job so the caller can wait for it.
 */
package snr.keikopos.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Awalan nomor kode customer dan supplier baru, disimpan di latar pada kunci
 * `prefix_customer` / `prefix_supplier` ([AppSettingService.getItem]).
 */
object PrefixNomorSetting {
    /**
     * SupervisorJob keeps one failed save from cancelling the scope and the saves that follow it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun simpanCustomerAsync(prefix: String): Job = scope.launch { AppSettingService().setItem("prefix_customer", prefix) }
    fun simpanSupplierAsync(prefix: String): Job = scope.launch { AppSettingService().setItem("prefix_supplier", prefix) }
}
