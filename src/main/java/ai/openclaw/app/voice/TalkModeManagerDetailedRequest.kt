package ai.openclaw.app.voice

import ai.openclaw.app.gateway.GatewaySession

/**
 * Bound reference: every call goes through this specific session's requestDetailed.
 */
private fun TalkModeManager.Companion.detailedRequestOf(session: GatewaySession): suspend (String, String, Long) -> GatewaySession.RpcResult = session::requestDetailed
