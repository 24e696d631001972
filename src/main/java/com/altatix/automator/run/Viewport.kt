package com.altatix.automator.run

/** The size of a browser page in CSS pixels. */
data class Viewport(val width: Int, val height: Int)
