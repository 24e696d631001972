package com.altatix.cli.runner

import com.altatix.demo.surface.web.Reachable

/** Bound form of [Reachable.page]. */
private suspend fun Reachable.pageRef(ref: String): Boolean = page(ref)
