package com.altatix.client.request

/** A file sent from the web UI: [data] is its bytes in base64, or a `data:` URL holding them. */
data class MediaAttachment(val name: String = "", val mime: String = "", val data: String = "")
