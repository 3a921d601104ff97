/*
 * Exposes DeviceFileSyncRecord.isVisibleToUser as a predicate for filtering records.
 */
package ai.zalberia.app.device.filesync.data

import ai.zalberia.app.device.filesync.domain.DeviceFileSyncRecord

internal val visibleToUserSelector: (DeviceFileSyncRecord) -> Boolean = DeviceFileSyncRecord::isVisibleToUser
