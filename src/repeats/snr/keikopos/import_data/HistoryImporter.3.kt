/*
 * Holds the data an import run passes around, plus a small linkage cache. Sumber pairs a
 * SqlServerReader with a prefix string. Hasil carries counts for each category, along with detail
 * lists and maps. BootstrapLinkage calls method-handle bootstraps, checks what they return and
 * turns reflective failures into linkage errors. It stores each outcome once in a shared two-slot
 * array, so later readers see the same value or the same error.
 */
package snr.keikopos.import_data

import androidx.compose.runtime.internal.StabilityInferred
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

@StabilityInferred(parameters = 0)
class HistoryImporter {

    @StabilityInferred(parameters = 0)
    data class Sumber(
        val reader: SqlServerReader,
        val prefix: String
    )

    /**
     * Every field has a default, so a result can be built by naming only the counts that are set,
     * and the data-class copy() can change single fields.
     */
    @StabilityInferred(parameters = 1)
    data class Hasil(
        val stockAwal: Int = 0,
        val stockNol: Int = 0,
        val stokDihitungUlang: Int = 0,
        val jualHead: Int = 0,
        val jualDetail: Int = 0,
        val beliHead: Int = 0,
        val beliDetail: Int = 0,
        val returJualHead: Int = 0,
        val returJualDetail: Int = 0,
        val returBeliHead: Int = 0,
        val returBeliDetail: Int = 0,
        val opname: Int = 0,
        val pecahHead: Int = 0,
        val pecahDetail: Int = 0,
        val bayarPiutang: Int = 0,
        val bayarHutang: Int = 0,
        val fakturLamaJual: Int = 0,
        val fakturLamaBeli: Int = 0,
        val orderHead: Int = 0,
        val orderDetail: Int = 0,
        val lokasiTakDikenal: Int = 0,
        val lokasiTakDikenalRinci: Map<String, Int> = emptyMap(),
        val qtyDibuang: Int = 0,
        val qtyDibuangRinci: List<String> = emptyList(),
        val detailKembarDigabung: Int = 0,
        val multiHargaBentrok: Int = 0,
        val transferHead: Int = 0,
        val transferDetail: Int = 0,
        val transferDilewati: Int = 0,
        val notaKosongDilewati: Int = 0,
        val customerYatim: List<String> = emptyList(),
    )

    private class BootstrapLinkage private constructor(
        val value: Any?,
        val error: LinkageError?,
    ) {
        /**
         * When an error is stored it is thrown on every call, so a failed linkage keeps failing.
         * Otherwise value is returned, which may be null.
         */
        fun get(): Any? =
            error?.let { throw it } ?: value

        companion object {
            /**
             * Has two slots, indexed by the cell argument of keep. Any index outside 0..1 makes
             * the array throw IndexOutOfBoundsException.
             */
            val cells = AtomicReferenceArray<BootstrapLinkage?>(2)

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) throw ClassCastException()
                    // arguments[2] must be the expected MethodType. A call site whose target has
                    // any other type is rejected.
                    if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The bootstrap must take at least two parameters with a Lookup first.
                    // Otherwise it fails before it is ever invoked.
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) throw BootstrapMethodError()
                    // arguments[2] is taken as the target Class. The bootstrap's result goes
                    // through identity on that class, so a result of the wrong type throws and is
                    // then wrapped.
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage? {
                // compareAndSet stores only into an empty slot, so the first caller wins. Reading
                // the slot back gives a losing caller the winner's entry, not its own.
                cells.compareAndSet(cell, null, BootstrapLinkage(value, error))
                return cells.get(cell)
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // A cause that is already a LinkageError is returned as it is.
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
                // IncompatibleClassChangeError is the fallback. For example, NoSuchFieldException
                // becomes NoSuchFieldError with the same message.
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException)
                    error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException)
                    error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException)
                    error = NoSuchFieldError(thrown.message)
                // The original cause is attached when there is one, otherwise the exception
                // itself.
                return error.apply { initCause(thrown.cause ?: thrown) }
            }

            // Unchecked cast: rethrows any throwable without declaring it
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException =
                throw thrown as T
        }
    }
}
