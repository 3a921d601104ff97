package ai.zalberia.app.ui.device.files

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

public class ItemContent : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  private val items: List<DeviceFileSyncRecord>
  private val viewModel: DeviceFilesViewModel

  public constructor(items: List<DeviceFileSyncRecord>, viewModel: DeviceFilesViewModel) : super() {
    this.items = items
    this.viewModel = viewModel
  }

  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    var dirty: Int
    // The low two bits describe the scope; when the caller gives no information, the composer is
    // asked, with 4 meaning changed and 2 meaning unchanged.
    if ((changed and 6) == 0) {
      dirty = (if (composer.changed(scope)) 4 else 2) or changed
    } else {
      dirty = changed
    }
    // Bits 0x30 do the same for the index: 32 means changed and 16 means unchanged.
    if ((changed and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The body is skipped only when the masked bits equal 146 (0x80 | 0x10 | 0x02): scope and
    // index both unchanged and bit 0 clear.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            2039820996,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
        )
      }
      // The index must lie within items, otherwise this throws.
      val record: DeviceFileSyncRecord = items.get(index)
      composer.startReplaceGroup(197342374)
      sourceInformation(composer, "CN(index,record)*100@4266L37,101@4344L38,97@4113L296:DeviceFilesScreen.kt#najmh5")
      sourceInformationMarkerStart(composer, -2071839462, "CC(remember):DeviceFilesScreen.kt#9igjgp")
      // The ignore callback is rebuilt when the view model instance or the record changes, so it
      // never acts on a stale record.
      val ignoreInvalid: Boolean = composer.changedInstance(viewModel) or composer.changed(record)
      var ignoreRemembered: Any? = composer.rememberedValue()
      if (ignoreInvalid || ignoreRemembered === Composer.Empty) {
        ignoreRemembered = IgnoreRecordAction(viewModel, record)
        composer.updateRememberedValue(ignoreRemembered)
      }
      val onIgnore: Function0<Unit> = ignoreRemembered as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerStart(composer, -2071836965, "CC(remember):DeviceFilesScreen.kt#9igjgp")
      // The same check for the delete callback keeps it tied to the current record.
      val deleteInvalid: Boolean = composer.changedInstance(viewModel) or composer.changed(record)
      var deleteRemembered: Any? = composer.rememberedValue()
      if (deleteInvalid || deleteRemembered === Composer.Empty) {
        deleteRemembered = RequestDeleteAction(viewModel, record)
        composer.updateRememberedValue(deleteRemembered)
      }
      val onDelete: Function0<Unit> = deleteRemembered as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      // The card number is 1-based, so index 0 is shown as 1.
      DeviceFileRecordCard(index + 1, record, onIgnore, onDelete, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When skipped, the previously composed card is kept as it is.
      composer.skipToGroupEnd()
    }
  }
}
