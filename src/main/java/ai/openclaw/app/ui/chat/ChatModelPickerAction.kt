/*
 * Lists the three actions the model picker can take: select, open providers, or disabled.
 */
package ai.openclaw.app.ui.chat

enum class ChatModelPickerAction { Select, OpenProviders, Disabled }
