package clerk.config.internal

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the attestation check and the client fetch concurrently and pairs their results.
 * @param enabled Flag passed on to the attestation check
 * @return Pair of the attestation result and the client result
 */
internal suspend fun ConcurrentAttestationLoader(enabled: Boolean): Pair<Any?, Any?> = coroutineScope {
    // Both tasks start before either is awaited, so the attestation check and the client fetch
    // overlap instead of running one after the other.
    val attestationTask = async { DeviceAttestationCheck(enabled) }
    val clientTask = async { ClientFetchTask() }
    
    val attestationResult = attestationTask.await()
    val clientResult = clientTask.await()
    
    Pair(attestationResult, clientResult)
}
