/*
 * Key lambda that returns null for every item, whatever it holds.
 */
package snr.keikopos.feature.produksi

private val RekananItemsDefaultKey: (RekananFull) -> Any? = { null }
