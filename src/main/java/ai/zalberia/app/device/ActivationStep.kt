/*
 * Activation progress steps, ranked one to four from search to success.
 */
package ai.zalberia.app.device

// 激活流程进度
enum class ActivationStep(val order: Int) {
    SEARCH(1),
    WIFI(2),
    WAITING_DEVICE(3),
    SUCCESS(4)
}
