package com.altatix.cli

import com.altatix.ai.AiSettings
import com.altatix.client.request.MediaAttachment
import dev.langchain4j.data.message.Content

/** chat's document pipeline: turns attachments into contents, flagging whether the provider is a CLI one. */
internal class ChatTestFiles(private val app: App) : suspend (List<MediaAttachment>) -> List<Content> {
    /**
     * The CLI-provider flag is read from settings on every call, so a provider change applies to
     * the next batch.
     */
    override suspend fun invoke(files: List<MediaAttachment>): List<Content> =
        app.testDocuments.contents(files, app.ai.models.settings.provider in AiSettings.CLIS)
}
