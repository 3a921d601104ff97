/*
 * Stages of device activation, from idle through Wi-Fi setup to activated.
 */
package ai.zalberia.app.device

enum class ActivationState {
    IDLE,
    SEARCHING,
    CONNECTING,
    CONNECTED,
    CONFIGURING_WIFI,
    WAITING_FOR_DEVICE_INFO,
    ACTIVATED
}
