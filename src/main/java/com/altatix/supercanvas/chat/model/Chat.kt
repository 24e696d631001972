/*
 * The stored shape of board chats, and the requests that create, save and run a chat or make a
 * board from it.
 */
package com.altatix.supercanvas.chat.model

import com.altatix.supercanvas.canvas.model.BoardStory
import com.altatix.supercanvas.canvas.model.CanvasDocument
import com.altatix.supercanvas.chat.PageMade

/**
 * role is "user" or "assistant" as BoardChatJobs writes them; an assistant reply may carry a page
 * or a story.
 */
data class ChatMessage(val role: String = "", val text: String = "", val page: PageMade? = null, val story: BoardStory? = null)

/** A board chat; [status] and [draft] show a turn while it runs. */
data class BoardChat(
    val id: String = "", val title: String = "", val messages: List<ChatMessage> = emptyList(),
    val running: Boolean = false, val status: String = "", val draft: Any? = null, val updatedAt: String = "",
)

data class ChatCreate(val title: String = "")

/**
 * Title and messages are replaced whole.
 */
data class ChatSave(val title: String = "", val messages: List<ChatMessage> = emptyList())

/** A turn: a page by default, a scene when [scene] is asked. */
data class ChatRun(val text: String = "", val refs: List<String> = emptyList(), val scene: Boolean = false, val model: String? = null, val thinking: String? = null)

data class ChatBoard(val title: String = "", val document: CanvasDocument = CanvasDocument())
