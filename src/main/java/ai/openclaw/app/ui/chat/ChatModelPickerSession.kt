package ai.openclaw.app.ui.chat

import ai.openclaw.app.MainViewModel
import ai.openclaw.app.chat.ChatComposerOwner
import ai.openclaw.app.isCurrentChatComposerOwner

/** One opening of a composer picker (models, branches) for [composerOwner]. */
class ChatModelPickerSession internal constructor(val composerOwner: ChatComposerOwner)

/**
 * The picker's open session: an action on it is admitted once, and retiring or disposing it ends
 * the session, so a late tap on a closed picker does nothing.
 */
class ChatModelPickerSessionOwner {
  private var active: ChatModelPickerSession? = null
  private var admitted: ChatModelPickerSession? = null

  fun open(owner: ChatComposerOwner): ChatModelPickerSession = synchronized(this) {
    ChatModelPickerSession(owner).also {
      active = it
      admitted = null
    }
  }

  fun isActive(session: ChatModelPickerSession): Boolean = synchronized(this) { active === session }

  /** True for the first action on the open session; false when it is closed or already acting. */
  fun admit(session: ChatModelPickerSession): Boolean = synchronized(this) {
    if (active !== session || admitted === session) return false
    admitted = session
    true
  }

  fun retire(session: ChatModelPickerSession) = synchronized(this) {
    if (active === session) active = null
    if (admitted === session) admitted = null
  }

  fun dispose() = synchronized(this) {
    active = null
    admitted = null
  }
}

/** Whether the branch picker opened by [opening] still shows the chat the user has open. */
internal fun isCurrentBranchOpening(
  picker: ChatModelPickerSessionOwner,
  viewModel: MainViewModel,
  opening: ChatBranchOpening,
): Boolean =
  picker.isActive(opening.session) &&
    viewModel.isCurrentChatComposerOwner(opening.session.composerOwner) &&
    viewModel.nodeApp.runtime.value?.chat?.selectionGeneration == opening.selectionGeneration
