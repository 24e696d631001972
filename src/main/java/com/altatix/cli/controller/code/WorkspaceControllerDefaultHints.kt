package com.altatix.cli.controller.code

import com.altatix.logindexer.RunHints

/** Default hints provider that returns no hints. */
val defaultRunHints: suspend (String) -> RunHints? = { null }
