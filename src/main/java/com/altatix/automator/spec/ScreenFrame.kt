package com.altatix.automator.spec

/** One JPEG of the page a spec drives, with the page's address and size. */
class ScreenFrame(val url: String, val width: Int, val height: Int, val jpeg: ByteArray)
