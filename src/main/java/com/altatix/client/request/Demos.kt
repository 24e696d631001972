/*
 * Request bodies for demos. A DemoScript of scenes, each with narration and DemoStep actions, is
 * recorded against the app at an origin and then exported; edits reword or retime scenes. Captured
 * flows come from the Chrome extension or a mobile flow. Video demos are created from a script,
 * edited, rewritten, given speech at set times and tied to a recording.
 */
package com.altatix.client.request

/** One step of a demo scene: goto (url), click (x, y), type (text), key (text) or wait (ms). */
data class DemoStep(
    val action: String = "",
    val url: String? = null,
    val text: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val ms: Long? = null,
)

data class DemoScene(val title: String = "", val narration: String = "", val steps: List<DemoStep> = emptyList())

/** A demo to record against the app at [origin]. */
data class DemoScript(val title: String = "", val origin: String = "", val scenes: List<DemoScene> = emptyList())

data class DemoRecordRequest(val script: DemoScript = DemoScript())

data class DemoAppRequest(val origin: String = "", val runner: String? = null)

/**
 * formats defaults to a list holding only mp4.
 */
data class DemoExportRequest(val formats: List<String> = listOf("mp4"))

/**
 * Every field is nullable, so an edit can change one scene field alone.
 */
data class DemoSceneEdit(val title: String? = null, val narration: String? = null, val seconds: Double? = null)

/** New words for a recorded demo: its title and each scene's narration, by index. */
data class DemoWording(val title: String? = null, val narrations: List<String> = emptyList())

/**
 * path is optional; steps run against origin.
 */
data class DemoCaptureRequest(val origin: String = "", val path: String? = null, val steps: List<DemoStep> = emptyList())

/** A flow recorded by the Chrome extension; [demo] names a narrated demo it is a take of. */
data class ChromeFlowRequest(
    val title: String = "",
    val url: String = "",
    val steps: List<DemoStep> = emptyList(),
    val shots: List<String> = emptyList(),
    val video: String? = null,
    val demo: String? = null,
)

data class MobileFlowRequest(val flow: String = "", val device: String? = null)

data class VideoDemoCreate(val title: String = "", val script: String = "")

data class VideoDemoEdit(val title: String? = null, val scenes: List<String>? = null)

data class VideoDemoRewrite(val note: String = "")

/**
 * atMs holds times in milliseconds, and voice is optional.
 */
data class VideoDemoSayAt(val atMs: List<Long> = emptyList(), val voice: String? = null)

data class VideoDemoTake(val recording: String = "")
