package ai.zalberia.app.ui.device.files

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The body of one row of the device files list. It is called from the list's item lambda: a class
 * whose supertype is a composable function type is not lowered by the Compose compiler, so the list
 * could not call it directly.
 */
public class ItemContent {
  private val items: List<DeviceFileSyncRecord>
  private val viewModel: DeviceFilesViewModel

  public constructor(items: List<DeviceFileSyncRecord>, viewModel: DeviceFilesViewModel) : super() {
    this.items = items
    this.viewModel = viewModel
  }

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, otherwise this throws.
    val record: DeviceFileSyncRecord = items.get(index)
    // The ignore callback is rebuilt when the view model instance or the record changes, so it
    // never acts on a stale record.
    val onIgnore: Function0<Unit> = remember(viewModel, record) { IgnoreRecordAction(viewModel, record) }
    // The same check for the delete callback keeps it tied to the current record.
    val onDelete: Function0<Unit> = remember(viewModel, record) { RequestDeleteAction(viewModel, record) }
    // The card number is 1-based, so index 0 is shown as 1.
    DeviceFileRecordCard(index + 1, record, onIgnore, onDelete)
  }
}
