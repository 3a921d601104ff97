package ai.zalberia.app.device.filesync.ble

/**
 * False for any throwable outside this hierarchy, so foreign errors are always shown to the user.
 */
val Throwable.shouldSuppressUserFacingBluetoothError: Boolean
    get() = (this as? BluetoothFileServiceException)?.shouldSuppressUserFacingError == true
