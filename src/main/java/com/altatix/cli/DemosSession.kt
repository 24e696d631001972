/*
 * Wraps a StudioBrowser as a plain two-argument function, passing the output path and flavor on
 * unchanged.
 */
package com.altatix.cli

import com.altatix.demo.live.StudioBrowser
import java.nio.file.Path

/** Opens a studio browser session. */
internal class DemosSession(private val browser: StudioBrowser) : (Path, String) -> Path {
    override operator fun invoke(out: Path, flavor: String): Path {
        return browser.session(out, flavor)
    }
}
