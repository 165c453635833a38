/*
 * Renames a session group by passing the old name, the new name and the gateway id to the view
 * model.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal suspend fun renameSessionGroup(viewModel: MainViewModel, target: SessionGroupActionTarget, next: String) {
  viewModel.renameChatSessionGroup(target.name, next, target.gatewayStableId)
}
