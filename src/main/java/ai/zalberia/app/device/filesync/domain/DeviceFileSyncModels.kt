/*
 * Extension helpers for sync records and devices. They decide which record statuses count toward a
 * batch and derive device file, host and access point names from the last four characters of the
 * hardware id. They also merge two entries for the same device and build a deterministic record id
 * from a device id and a remote file name.
 */
package ai.zalberia.app.device.filesync.domain

import ai.zalberia.app.device.DeviceInfo
import java.util.UUID

/**
 * True only when the record's status is one of the nine listed. A new set is built on each read.
 */
val DeviceFileSyncRecord.batchRelevant: Boolean
    get() = managementStatus in setOf(
        DeviceFileManagementStatus.WAITING,
        DeviceFileManagementStatus.RECORDING,
        DeviceFileManagementStatus.TRANSFERRING,
        DeviceFileManagementStatus.PROCESSING,
        DeviceFileManagementStatus.WAITING_SYNC,
        DeviceFileManagementStatus.WAITING_DEVICE,
        DeviceFileManagementStatus.COMPLETED,
        DeviceFileManagementStatus.ISSUE,
        DeviceFileManagementStatus.DELETING
    )

/**
 * Example: hardware id "aa:bb-cc:dd" becomes "AABBCCDD", and the result is "CCDD". A null hardware
 * id, or fewer than four characters left after stripping, gives null, and so do the three name
 * helpers built on it.
 */
fun DeviceInfo.bluetoothFileSuffix(): String? =
    (hardwareId ?: "").uppercase().replace(":", "").replace("-", "").trim().takeIf { it.length >= 4 }?.takeLast(4)

fun DeviceInfo.expectedBluetoothFileName(): String? =
    bluetoothFileSuffix()?.let { "ZALBERIA_FILE_$it" }

fun DeviceInfo.httpHostName(): String? =
    bluetoothFileSuffix()?.let { "ZALBERIA_$it.local" }

fun DeviceInfo.accessPointSsid(): String? =
    bluetoothFileSuffix()?.let { "ZALBERIA_$it" }

/**
 * The live entry wins on every value it holds; only values it lacks are taken from the other
 * entry for the same id, e.g. a hinted device's name or hardware id.
 */
fun DeviceInfo.mergeKnownMetadata(other: DeviceInfo): DeviceInfo = copy(
    displayName = displayName ?: other.displayName,
    lastSeenAt = lastSeenAt ?: other.lastSeenAt,
    createdAt = createdAt ?: other.createdAt,
    tokenExpiresAt = tokenExpiresAt ?: other.tokenExpiresAt,
    hardwareId = hardwareId ?: other.hardwareId,
    xiaozhiDeviceId = xiaozhiDeviceId ?: other.xiaozhiDeviceId,
    xiaozhiAgentId = xiaozhiAgentId ?: other.xiaozhiAgentId,
    activationCode = activationCode ?: other.activationCode,
    clientId = clientId ?: other.clientId,
    boundAt = boundAt ?: other.boundAt,
    removedAt = removedAt ?: other.removedAt,
)

/**
 * Only the candidate is upper-cased, so its case doesn't matter. A null candidate, or a device
 * without a suffix, returns false.
 */
fun DeviceInfo.matchesBluetoothFileName(candidateName: String?): Boolean {
    val expected = expectedBluetoothFileName() ?: return false
    return expected == candidateName?.uppercase()
}

/**
 * nameUUIDFromBytes makes an MD5-based version 3 UUID, so the same device id and file name always
 * give the same id.
 */
fun stableDeviceFileSyncRecordId(deviceId: String, remoteFileName: String): String {
    val input = "$deviceId::$remoteFileName".toByteArray(Charsets.UTF_8)
    return UUID.nameUUIDFromBytes(input).toString()
}
