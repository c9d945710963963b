/*
 * Orders map entries whose values are TicketItemEntity groups by each group's summed subTotal,
 * with the largest total first.
 */
package snr.keikopos.feature.sections

import snr.keikopos.db.entities.TicketItemEntity

private class TicketSubTotalComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Map.Entry<*, *>).let { it.value as Iterable<TicketItemEntity> }.sumOf { it.subTotal },
        (a as Map.Entry<*, *>).let { it.value as Iterable<TicketItemEntity> }.sumOf { it.subTotal }
    )
}
