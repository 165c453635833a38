/*
 * Deletes a whole session group by category, scoped by the target's gateway stable id.
 */
package ai.openclaw.app.ui

import ai.openclaw.app.MainViewModel

internal suspend fun deleteSessionGroup(
  viewModel: MainViewModel,
  category: String,
  target: SessionGroupActionTarget,
) {
  viewModel.deleteChatSessionGroup(
    category = category,
    gatewayStableId = target.gatewayStableId,
  )
}
