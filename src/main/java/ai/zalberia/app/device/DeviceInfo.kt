package ai.zalberia.app.device

/** Device record. */
data class DeviceInfo(
    val id: String,
    val displayName: String?,
    val status: DeviceStatus,
    val lastSeenAt: String?,
    val createdAt: String?,
    val tokenExpiresAt: String?,
    val hardwareId: String?,
    /** XiaoZhiAI side device id. */
    val xiaozhiDeviceId: String?,
    /** XiaoZhiAI agent bound to this device. */
    val xiaozhiAgentId: Int?,
    val activationCode: String?,
    val clientId: String?,
    val boundAt: String?,
    val removedAt: String?
)
