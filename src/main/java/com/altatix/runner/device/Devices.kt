/*
 * Lists phones, tablets and iOS simulators by running command-line tools and parsing what they
 * print. Every command goes through `lines`, which runs on the IO dispatcher and discards stderr.
 * It returns nothing when the tool is absent, fails, exits non-zero or runs past ten seconds, so
 * any missing tool just contributes an empty list. Android and `xctrace` output is parsed line by
 * line, and `simctl` output is parsed as JSON.
 */
package com.altatix.runner.device

import com.altatix.client.Json
import com.altatix.client.response.DeviceResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Phones and tablets plugged into this machine, as `adb` and `xcrun devicectl` list them. */
class PhysicalDevices(private val adb: String = "adb", private val xcrun: String = "xcrun") {
    suspend fun read(): List<DeviceResponse> = android() + ios()

    /**
     * drop(1) skips the header line that adb prints first. A line counts only when its second
     * column is exactly "device", so offline or unauthorized entries are left out. For example,
     * "emulator-5554 device model:Pixel_7" gives id emulator-5554, name Pixel_7, kind emulator.
     */
    suspend fun android(): List<DeviceResponse> = lines(adb, "devices", "-l").drop(1).mapNotNull { line ->
        val parts = line.trim().split(Regex("\\s+"))
        if (parts.size < 2 || parts[1] != "device") return@mapNotNull null
        val model = parts.firstOrNull { it.startsWith("model:") }?.removePrefix("model:") ?: parts[0]
        DeviceResponse(parts[0], model, "android", if (parts[0].startsWith("emulator-")) "emulator" else "device", "connected")
    }

    /**
     * Reading stops at the "== Simulators" heading, so simulators listed after it never count as
     * devices. Only lines ending in a version and an id of at least 20 hex digits or dashes match;
     * group 2 becomes the id and group 1 the trimmed name.
     */
    suspend fun ios(): List<DeviceResponse> = lines(xcrun, "xctrace", "list", "devices")
        .takeWhile { !it.startsWith("== Simulators") }
        .mapNotNull { IOS_DEVICE.find(it) }
        .map { DeviceResponse(it.groupValues[2], it.groupValues[1].trim(), "ios", "device", "connected") }

    private companion object {
        // "Anna's iPhone (17.2) (00008110-001A2B3C4D5E6F)"
        val IOS_DEVICE = Regex("^(.+?) \\([0-9.]+\\) \\(([0-9A-F-]{20,})\\)$")
    }
}

/** The iOS simulators this machine has, as `xcrun simctl` lists them. */
class Simulators(private val xcrun: String = "xcrun") {
    suspend fun read(): List<DeviceResponse> = ios()

    suspend fun ios(): List<DeviceResponse> {
        // The JSON is joined back from lines; blank text means the command gave nothing.
        val listed = lines(xcrun, "simctl", "list", "devices", "available", "--json").joinToString("\n")
        if (listed.isBlank()) return emptyList()
        // The "devices" object is keyed by runtime, each holding an array. All runtimes are
        // flattened into one list, missing fields become "", and state is lower-cased, so "Booted"
        // becomes "booted".
        val devices = runCatching { Json.mapper.readTree(listed).path("devices") }.getOrNull() ?: return emptyList()
        return devices.properties().flatMap { (_, list) ->
            list.values().map { DeviceResponse(it.path("udid").asString(""), it.path("name").asString(""), "ios", "simulator", it.path("state").asString("").lowercase()) }
        }
    }
}

/** The lines a command prints; none when the command is not on this machine or fails. */
private suspend fun lines(vararg command: String): List<String> = runInterruptible(Dispatchers.IO) {
    runCatching {
        // Discarding stderr keeps an unread error stream from filling its pipe and stalling the
        // child.
        val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = process.inputStream.bufferedReader().readLines()
        // Output is read to its end before waitFor, so the ten-second limit only starts once
        // stdout closes. On a timeout or non-zero exit, whatever was read is dropped.
        if (process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0) out else emptyList()
    }.getOrDefault(emptyList())
}
