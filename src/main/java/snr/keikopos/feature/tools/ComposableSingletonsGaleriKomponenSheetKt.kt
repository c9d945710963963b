/*
 * Holds one shared composable lambda per gallery content slot, each built once when the object is
 * first touched and then reused by every composition. Each field wraps a function reference with
 * composableLambdaInstance under a fixed Int key. It then casts the result to the function type
 * its call site needs: plain content, RowScope content, a block taking a BarisGaleri, or one
 * taking a BarisGaleri and a DataGridColumn.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import snr.keikopos.global.desktop.DataGridColumn

// Shared composable lambda instances for the component gallery sheet; the content
// functions they wrap are declared elsewhere in this object.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$GaleriKomponenSheetKt` {
   /**
    * The first argument is the group key the composer uses to identify this lambda. False marks it
    * untracked, so the instance records no recompose scopes of its own. The trailing Int in the
    * function type carries the change flags passed in by the caller.
    */
   internal val `lambda$295622404`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      295622404,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable295622404
   ) as Function2<Composer, Int, Unit>
   /**
    * A negative key shows in the field name with an underscore for the minus sign, so -560827333
    * gives lambda$_560827333, while the referenced function drops the sign. Keep key and names in
    * step when editing.
    */
   internal val `lambda$_560827333`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -560827333,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable560827333
   ) as Function2<Composer, Int, Unit>
   internal val `lambda$632294174`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      632294174,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable632294174
   ) as Function2<Composer, Int, Unit>
   /**
    * The unchecked cast is covered by the object-level suppression and holds because the
    * composable lambda instance implements the function interfaces it is cast to.
    */
   internal val `lambda$1301803837`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1301803837,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1301803837
   ) as Function3<RowScope, Composer, Int, Unit>
   /**
    * Receives a BarisGaleri ahead of the composer and flags, so the wrapped function renders
    * content for a given row value.
    */
   internal val `lambda$908834898`: Function3<BarisGaleri, Composer, Int, Unit> = composableLambdaInstance(
      908834898,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable908834898
   ) as Function3<BarisGaleri, Composer, Int, Unit>
   internal val `lambda$_1506850068`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1506850068,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1506850068
   ) as Function2<Composer, Int, Unit>
   internal val `lambda$1724706436`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1724706436,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1724706436
   ) as Function2<Composer, Int, Unit>
   internal val `lambda$1336577357`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1336577357,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1336577357
   ) as Function3<RowScope, Composer, Int, Unit>
   /**
    * This is the only four-argument slot, getting both a BarisGaleri and a DataGridColumn, so one
    * shared instance can render content per row and column.
    */
   internal val `lambda$484588665`: Function4<BarisGaleri, DataGridColumn, Composer, Int, Unit> = composableLambdaInstance(
      484588665,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable484588665
   ) as Function4<BarisGaleri, DataGridColumn, Composer, Int, Unit>
   internal val `lambda$_2105873400`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -2105873400,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable2105873400
   ) as Function2<Composer, Int, Unit>
   internal val `lambda$_194823532`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -194823532,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable194823532
   ) as Function2<Composer, Int, Unit>
   /**
    * Runs with RowScope as receiver, so its content can use row-only modifiers such as weight.
    */
   internal val `lambda$_787542210`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -787542210,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable787542210
   ) as Function3<RowScope, Composer, Int, Unit>
   internal val `lambda$1806476812`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1806476812,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1806476812
   ) as Function3<RowScope, Composer, Int, Unit>
   internal val `lambda$_792467125`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -792467125,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable792467125
   ) as Function3<RowScope, Composer, Int, Unit>
   internal val `lambda$_1475752109`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1475752109,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1475752109
   ) as Function3<RowScope, Composer, Int, Unit>
   internal val `lambda$220271250`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      220271250,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable220271250
   ) as Function3<RowScope, Composer, Int, Unit>
   /**
    * As a val in an object, this instance is created once and kept for the process lifetime.
    * Changing its key changes the group identity the composer sees.
    */
   internal val `lambda$1855577876`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      1855577876,
      false,
      `ComposableSingletons$GaleriKomponenSheetKt`::composable1855577876
   ) as Function3<RowScope, Composer, Int, Unit>
}
