/*
 * Runs bootstrap method handles to link call sites and dynamic constants, and turns reflective
 * failures into `LinkageError`. `site` checks that the result is a `CallSite` of the requested
 * type. `constant` checks the bootstrap's shape and casts its result to the requested class.
 * `keep` stores the first outcome per cell in a shared atomic array, so every caller of that cell
 * sees the same value or rethrows the same error. Only `Error`s escape unchanged; every other
 * throwable from a bootstrap surfaces as `BootstrapMethodError`.
 */
package snr.keikopos.feature.transaksi.penjualan

// Holds the outcome of linking a call site or constant: either the linked value or the linkage error to rethrow.
private class BootstrapLinkage(val value: Any?, val error: LinkageError?) {
    /**
     * Rethrowing the stored error makes a failed link fail the same way on every later use.
     */
    fun get(): Any? = if (error != null) throw error else value

    companion object {
        /**
         * There are two cells shared by all threads; an index outside 0..1 throws
         * `IndexOutOfBoundsException`.
         */
        private val cells = java.util.concurrent.atomic.AtomicReferenceArray<BootstrapLinkage?>(2)

        // The first result stored in a cell wins; later attempts return it.
        fun keep(cell: Int, value: Any?, error: LinkageError?): BootstrapLinkage? {
            // Only an empty cell is filled, so concurrent callers all see the same stored result.
            cells.compareAndSet(cell, null, BootstrapLinkage(value, error))
            // Reading back after the compare-and-set means a caller that lost the race returns the
            // winner's stored result.
            return cells.get(cell)
        }

        /**
         * Arguments are passed to the bootstrap in order, and the third one is expected to be the
         * call site's `MethodType`.
         */
        fun site(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
            try {
                // `invokeWithArguments` adapts the argument list to the handle's arity, including
                // variable arity.
                val made = bootstrap.invokeWithArguments(*arguments)
                if (made !is java.lang.invoke.CallSite) {
                    // This `ClassCastException` is caught below and rethrown wrapped in
                    // `BootstrapMethodError`.
                    throw ClassCastException()
                }
                // The produced target must have exactly the requested call-site type in the third
                // argument; otherwise linking fails instead of binding a mismatched handle.
                if (made.target.type() != arguments[2]) {
                    // The `WrongMethodTypeException` is likewise wrapped in `BootstrapMethodError`
                    // by the catch below.
                    throw java.lang.invoke.WrongMethodTypeException()
                }
                return made
            } catch (error: Error) {
                // Errors, including LinkageError, pass through unchanged; only checked and runtime
                // exceptions are wrapped as BootstrapMethodError.
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
            try {
                // A constant bootstrap must take at least a Lookup plus a name, so anything
                // shorter or not starting with Lookup is rejected before invoking it.
                val ok = bootstrap.type().parameterCount() >= 2 &&
                    bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup::class.java
                if (!ok) {
                    // Being an `Error`, this passes through the first catch unchanged rather than
                    // being wrapped again.
                    throw BootstrapMethodError()
                }
                val made = bootstrap.invokeWithArguments(*arguments)
                // Passing the result through an identity handle of the requested class casts it,
                // unboxing primitives or throwing on a wrong type.
                val cast = java.lang.invoke.MethodHandles.identity(
                    arguments[2] as Class<*>,
                ).invoke(made)
                return cast
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /**
         * The error is returned rather than thrown, so the caller decides whether to store it with
         * `keep` or throw it.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A LinkageError already carried as the cause is returned as is, so it is not wrapped
            // twice.
            val direct = thrown.cause
            if (direct is LinkageError) {
                return direct
            }
            // The most specific subtype wins; any other reflective exception becomes
            // IncompatibleClassChangeError.
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            val source = thrown.cause
            // The cause becomes the original exception's cause when present, otherwise the
            // exception itself.
            error.initCause(source ?: thrown)
            return error
        }

        // Rethrows any throwable without the caller having to declare it.
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
            // Because `T` is erased, the cast never fails at run time. The declared
            // `RuntimeException` result is never produced, which lets callers write `throw
            // pass<...>(e)`.
            @Suppress("UNCHECKED_CAST")
            throw thrown as T
        }
    }
}
