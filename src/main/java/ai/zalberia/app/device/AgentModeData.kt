/*
 * An agent's id, mode and LLM setting; any of them may be null.
 */
package ai.zalberia.app.device

data class AgentModeData(
    val agentId: Int?,
    val mode: String?,
    val llm: String?
)
