package ai.zalberia.app.device

/**
 * Log tag shared by activation logging in this file.
 */
private const val TAG = "DeviceActivation"
