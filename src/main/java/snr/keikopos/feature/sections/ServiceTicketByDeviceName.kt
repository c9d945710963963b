/*
 * Orders service tickets by the device name that devMap holds for each deviceId parsed as a Long.
 * A null, non-numeric or unmapped id becomes "" and sorts first.
 */
package snr.keikopos.feature.sections

import snr.keikopos.db.entities.ServiceTicketEntity

class ServiceTicketByDeviceName<T>(private val devMap: Map<Long, String>) : Comparator<ServiceTicketEntity> {
    override fun compare(a: ServiceTicketEntity, b: ServiceTicketEntity): Int =
        compareValues(devMap[a.deviceId?.toLongOrNull()].orEmpty(), devMap[b.deviceId?.toLongOrNull()].orEmpty())
}
