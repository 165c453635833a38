package ai.openclaw.app.ui.chat

import ai.openclaw.app.chat.ChatComposerOwner

/**
 * A draft written in the main session under its short key (the last part of [mainSessionKey])
 * moves to the same session under its full key, on the same gateway and agent.
 */
fun shouldMigrateComposerDraft(from: ChatComposerOwner, to: ChatComposerOwner, mainSessionKey: String): Boolean =
  from.gatewayId == to.gatewayId &&
    from.agentId == to.agentId &&
    to.sessionKey == mainSessionKey &&
    from.sessionKey == mainSessionKey.substringAfterLast(':')
