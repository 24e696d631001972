/*
 * Defines the shapes the app uses to report a start and feature clicks. Each request pairs a
 * launch with a DeviceProof, and the proof signs the exact text built by the action functions
 * here. Any change to that text therefore changes what the proof covers.
 */
package com.altatix.license

import java.util.UUID

/** One start of the desktop app, as the desktop shell names it. */
data class DesktopLaunch(val id: UUID, val version: String) {
    /**
     * One to 64 letters, digits, '.', '+' or '-'. For example, "2.1.0+b7" passes and "" fails. No
     * colon can get in, so the version cannot blur the colon-separated action text.
     */
    val valid: Boolean get() = VERSION.matches(version)

    /** What a proof of this open signs. */
    fun action(): String = "app-open:$id:$version"

    private companion object {
        val VERSION = Regex("[0-9A-Za-z.+-]{1,64}")
    }
}

/** The parts of the app whose use a consenting user shares, by the key the web UI sends. */
enum class DesktopFeature(val key: String) {
    MAP("map"),
    SEARCH("search"),
    ASSISTANT("assistant"),
    AGENTS("agents"),
    REPLAY("replay"),
    REVIEW("review"),
    FIND_BUGS("find-bugs"),
    RUN("run"),
    DEBUG("debug"),
    TEST_PILOT("test-pilot"),
    DEMOS("demos"),
    EXPLAIN("explain"),
    LEARN("learn"),
    CONNECT("connect"),
    INSIGHT("insight");

    companion object {
        /**
         * Returns null for an unknown key, found by a linear scan of the constants.
         */
        fun fromKey(key: String): DesktopFeature? = entries.firstOrNull { it.key == key }
    }
}

data class DesktopFeatureClick(val id: UUID, val feature: String)

data class DesktopOpenRequest(val launch: DesktopLaunch, val proof: DeviceProof)

data class DesktopFeatureRequest(val launch: DesktopLaunch, val clicks: List<DesktopFeatureClick>, val proof: DeviceProof) {
    /**
     * For launch L and clicks (c1, "map") and (c2, "search"), the signed text is
     * "feature-clicks:L:c1=map,c2=search". Reordering the clicks changes it, and the feature
     * strings go in unchecked.
     */
    companion object {
        /** What a proof of these clicks signs: the launch and every click, in order. */
        fun action(launch: DesktopLaunch, clicks: List<DesktopFeatureClick>): String =
            "feature-clicks:${launch.id}:" + clicks.joinToString(",") { "${it.id}=${it.feature}" }
    }
}
