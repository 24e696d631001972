package com.altatix.testpilot

/** How a test reaches the app at [origin]: a kept sign-in (Playwright storage state) and headers. */
data class TestAccess(val origin: String, val storageState: String?, val headers: Map<String, String>)
