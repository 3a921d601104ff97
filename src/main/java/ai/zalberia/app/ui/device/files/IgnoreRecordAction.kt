/*
 * Wraps one record as a no-argument callback that passes the record's id to viewModel.ignoreRecord
 * when invoked.
 */
package ai.zalberia.app.ui.device.files

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

internal class IgnoreRecordAction(private val viewModel: DeviceFilesViewModel, private val record: DeviceFileSyncRecord) : Function0<Unit> {
  override final fun invoke(): Unit {
    viewModel.ignoreRecord(record.id)
  }
}
