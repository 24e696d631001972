/*
 * Talks to an account service by posting JSON to paths under /api/license on the page's host.
 * exchange trades a sign-in code for a renewal credential. renew and the usage reports first post
 * a challenge carrying the device public key, check the returned nonce, sign a DeviceProof over it
 * and then post the signed request. Every call goes through post, which shares one lazily built
 * client with a five-second connect timeout. from checks the address before an instance exists.
 */
package com.altatix.cli.license

import com.altatix.client.Json
import com.altatix.license.AppExchange
import com.altatix.license.AppLogin
import com.altatix.license.AppRenewal
import com.altatix.license.DesktopFeatureClick
import com.altatix.license.DesktopFeatureRequest
import com.altatix.license.DesktopLaunch
import com.altatix.license.DesktopOpenRequest
import com.altatix.license.DeviceChallenge
import com.altatix.license.DeviceNonce
import com.altatix.license.DeviceProof

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyPair
import java.time.Duration

internal class LicenseAccount(val page: URI) {
    private val client by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build()
    }

    fun exchange(code: String, verifier: String, publicKey: String): String {
        val response = post("exchange", Json.write(AppExchange(code, verifier, publicKey)))
        // Any status but 200, or a renewal that fails the AppLogin.parameter pattern, ends in
        // IllegalArgumentException rather than a returned value.
        require(response.statusCode() == HttpURLConnection.HTTP_OK) { "Sign-in could not finish. Start again from the app." }
        val renewal = Json.read<AppRenewal>(response.body()).renewal
        require(AppLogin.parameter.matches(renewal)) { "The account service returned an invalid renewal credential." }
        return renewal
    }

    fun renew(token: String, keys: KeyPair): Check {
        val challenge = challenge(token, keys)
        // A failed challenge comes back as is with the default empty nonce; otherwise the Check
        // pairs the renew response with proof.request.
        if (challenge.statusCode() != HttpURLConnection.HTTP_OK) return Check(challenge)
        val proof = DeviceProof.sign(keys, token, "renew", nonce(challenge))
        return Check(post("renew", Json.write(proof), token, mapOf("X-Wtfcode-Grant-Seconds" to "86400")), proof.request)
    }

    fun reportOpen(token: String, keys: KeyPair, launch: DesktopLaunch, hasConsent: () -> Boolean): Boolean {
        return reportUsage(token, keys, "app-open", launch.action(), hasConsent) { Json.write(DesktopOpenRequest(launch, it)) }
    }

    fun reportFeatures(
        token: String,
        keys: KeyPair,
        launch: DesktopLaunch,
        clicks: List<DesktopFeatureClick>,
        hasConsent: () -> Boolean
    ): Boolean {
        val action = DesktopFeatureRequest.action(launch, clicks)
        return reportUsage(
            token,
            keys,
            "feature-clicks",
            action,
            hasConsent
        ) { Json.write(DesktopFeatureRequest(launch, clicks, it)) }
    }

    private fun reportUsage(
        token: String,
        keys: KeyPair,
        route: String,
        action: String,
        hasConsent: () -> Boolean,
        body: (DeviceProof) -> String
    ): Boolean {
        val challenge = challenge(token, keys)
        val status = if (challenge.statusCode() == HttpURLConnection.HTTP_OK) {
            val proof = DeviceProof.sign(keys, token, action, nonce(challenge))
            // Consent is read only after a successful challenge and signing; without it nothing is
            // posted, and the report counts as done by returning true.
            if (!hasConsent()) return true
            post(route, body(proof), token).statusCode()
        } else challenge.statusCode()
        // The result is false only for 429 or a 5xx status, from either the challenge or the
        // report. A challenge answering 503 gives false, and a report answering 404 gives true.
        return status != 429 && status < 500
    }

    private fun challenge(token: String, keys: KeyPair) =
        post("challenge", Json.write(DeviceChallenge(DeviceProof.encoded(keys.public.encoded))), token)

    /**
     * Throws IOException when the nonce fails the AppLogin.parameter pattern, so a nonce that
     * fails the check is never signed.
     */
    private fun nonce(challenge: HttpResponse<String>): String =
        Json.read<DeviceNonce>(challenge.body()).nonce
            .also { if (!AppLogin.parameter.matches(it)) throw IOException("Invalid server challenge") }

    private fun post(
        action: String,
        body: String = "",
        token: String? = null,
        headers: Map<String, String> = emptyMap()
    ): HttpResponse<String> {
        val request = HttpRequest.newBuilder(page.resolve("/api/license/$action"))
            .timeout(Duration.ofSeconds(8))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
        token?.let { request.header("Authorization", "Bearer $it") }
        headers.forEach(request::header)
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    data class Check(val response: HttpResponse<String>, val nonce: String = "")

    companion object {
        fun from(address: String?, development: Boolean): LicenseAccount? = address?.let {
            val page = URI(it)
            val local = development && page.scheme == "http" && page.host in setOf("localhost", "127.0.0.1")
            val secure = (page.scheme == "https" || local) && !page.host.isNullOrBlank() && page.userInfo == null && page.query == null && page.fragment == null
            require(secure) { "The account page needs an HTTPS URL (localhost is supported in development)." }
            LicenseAccount(page)
        }
    }
}
