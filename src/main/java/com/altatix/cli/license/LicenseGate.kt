package com.altatix.cli.license

import com.altatix.client.Json
import com.altatix.license.AppLogin
import com.altatix.license.DesktopFeature
import com.altatix.license.DesktopFeatureClick
import com.altatix.license.DesktopLaunch
import com.altatix.license.DeviceProof
import com.altatix.license.LicenseToken
import com.altatix.notification.Announcement
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.PublicKey
import java.time.Clock
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException

// Decides whether licensed features are available and keeps that decision current.
internal class LicenseGate(
    data: Path,
    publicKey: PublicKey? = configuredKey(),
    private val required: Boolean = System.getenv("WTFCODE_LICENSE_REQUIRED") == "true",
    developmentLaunch: Boolean = System.getenv("WTFCODE_DEVELOPMENT") == "true",
    loginTest: Boolean = System.getenv("WTFCODE_DEV_LOGIN_TEST") == "true",
    previewKey: PublicKey? = null,
    accountUrl: String? = resource("license-account-url.txt") ?: System.getenv("WTFCODE_ACCOUNT_URL"),
    private val clock: Clock = Clock.systemUTC(),
    private val localBuild: Boolean = isLocalBuild(),
    private val keyring: InstallationKeyring = SystemInstallationKeyring,
    // Monotonic nanosecond clock for grant timing.
    private val ticks: () -> Long = System::nanoTime,
    private val desktopLaunch: DesktopLaunch? = null,
) {
    /**
     * Development needs all four conditions at once; a configured key or the required flag always
     * turns it off, whatever the launch flags say.
     */
    val development = localBuild && developmentLaunch && publicKey == null && !required

    // Development launches may fall back to a preview key.
    private val key = publicKey ?: if (development) {
        previewKey ?: System.getenv("WTFCODE_DEV_LICENSE_PUBLIC_KEY")?.let(LicenseToken::publicKey)
    } else {
        null
    }
    // The control persists across development lifecycles.
    private val preview = data.resolve("login-preview")
    private val marker = preview.resolve("enabled")
    /**
     * Volatile because the enforced getter reads it outside the lock.
     */
    @Volatile
    private var testing = development && (loginTest || marker.exists())

    // A configured key enforces licensing even in a local build.
    private val publicKeyConfigured = publicKey != null

    // Development keeps its license and picture in the preview folder.
    private val storage = LicenseStorage(if (development) preview else data)
    private val pictures = LicensePicture(if (development) preview else data)

    private val account = LicenseAccount.from(accountUrl ?: if (development) "http://localhost:8080/account" else null, development)
    // Holds the launch that gave consent; a consent applies from the next launch on.
    private val usageConsent = data.resolve("share-desktop-usage")
    /**
     * Fixed at construction; giving or withdrawing consent later never changes it for this launch.
     */
    private val optedInAtLaunch = consentForLaunch()
    // Feature clicks wait here so an interaction never waits on the network.
    private val featureClicks = Channel<QueuedClick>(128)
    // Serializes access to the license state.
    private val lock = Mutex()
    // Latest decision; states restarts its expiry timer on each change.
    private val changes = MutableStateFlow<Decision?>(null)
    // Announcements from the last successful check.
    private val received = MutableStateFlow<List<Announcement>>(emptyList())
    val announcements: StateFlow<List<Announcement>> = received.asStateFlow()
    // Signed-in identity from the last successful check.
    @Volatile
    private var profile: Profile? = null
    /**
     * Volatile because recheckMillis reads it without taking the lock.
     */
    @Volatile
    private var nextCheck: Long? = null
    /**
     * These fields are read and written only inside serialized, under the lock.
     */
    private var cached: LicenseStatus? = null
    private var lastRecord: InstalledLicense? = null
    private var loadedKeys: KeyPair? = null
    private var pending: String? = null
    private var pendingUntil = 0L
    private var grantDeadline: Long? = null
    @OptIn(ExperimentalCoroutinesApi::class)
    val states: Flow<LicenseStatus> = changes.filterNotNull().transformLatest { decision ->
        val status = decision.status
        // Without a deadline the status holds until the next change.
        val deadline = decision.deadline
        if (deadline == null) {
            emit(status)
            return@transformLatest
        }
        // Deadlines are compared by subtraction rather than directly, so the comparison stays
        // correct if the nanosecond counter wraps.
        val remaining = deadline - ticks()
        if (remaining > 0) {
            emit(status)
            // Waits until the grant runs out.
            delay(remaining.nanoseconds)
        }
        // Once the grant runs out without a newer decision, the status turns invalid.
        emit(status.copy(valid = false, message = "Checking your subscription online."))
    }

    /**
     * Any of these turns licensing on; only a local build with none of them skips it.
     */
    val enforced: Boolean get() = !localBuild || required || publicKeyConfigured || testing
    internal val usageSharingAvailable get() = desktopLaunch != null && enforced && key != null && account != null

    // Milliseconds until the next check, clamped between 100 ms and 30 s.
    fun recheckMillis(): Long {
        val nextCheck = nextCheck ?: return 30_000
        // For example, a check due in 2.5 s gives 2500; an overdue check gives a negative value,
        // which clamps up to 100.
        return TimeUnit.NANOSECONDS.toMillis(nextCheck - ticks()).coerceIn(100, 30_000)
    }

    // Publishes a status; only a valid enforced one carries the grant deadline.
    private fun publish(status: LicenseStatus): LicenseStatus {
        val grantDeadline = grantDeadline
        // An invalid or unenforced status carries no deadline, so states emits it once and never
        // times it out.
        changes.value = Decision(status, grantDeadline.takeIf { status.enforced && status.valid })
        return status
    }

    // Runs one action at a time on the IO dispatcher.
    private suspend fun <T> serialized(action: () -> T): T = lock.withLock {
        runInterruptible(Dispatchers.IO, action)
    }

    /**
     * Only IOException becomes an invalid status here; other exceptions propagate to the caller.
     */
    suspend fun snapshot(): LicenseStatus = serialized {
        publish(
            try {
                evaluate()
            } catch (_: IOException) {
                LicenseStatus(
                    enforced,
                    false,
                    "Could not read or save the local license. Check the app data folder.",
                    development,
                    key != null && account != null,
                )
            },
        )
    }

    /**
     * When licensing is not enforced, this returns true without evaluating anything.
     */
    suspend fun valid(): Boolean = !enforced || snapshot().valid

    suspend fun status(): String = snapshot().message

    // Throws with the status message when the license is not valid.
    suspend fun requireValid() {
        val result = snapshot()
        require(result.valid) { result.message }
    }

    /**
     * Reads the consent file directly without the lock; an absent or unreadable file counts as no
     * consent.
     */
    internal suspend fun sharesDesktopUsage(): Boolean = runInterruptible(Dispatchers.IO) { consentLaunch() != null }

    // Saves or clears the consent; usage sharing stays off for the rest of this launch.
    internal suspend fun shareDesktopUsage(enabled: Boolean) = serialized {
        if (enabled) {
            require(usageSharingAvailable) { "Usage sharing needs a signed-in desktop app." }
            usageConsent.parent.createDirectories()
            // Records the launch that gave consent.
            Files.writeString(usageConsent, requireNotNull(desktopLaunch).id.toString())
        } else {
            usageConsent.deleteIfExists()
        }
        // Only the usage flag is cleared; the rest of the cached status and the published decision
        // stay as they were, with no new check.
        cached = cached?.copy(usageSharing = false)
        changes.value = changes.value?.let { it.copy(status = it.status.copy(usageSharing = false)) }
    }

    private fun consentLaunch(): UUID? = runCatching { UUID.fromString(Files.readString(usageConsent)) }.getOrNull()
    private fun consentForLaunch(): Boolean {
        val launch = desktopLaunch ?: return false
        val consentedLaunch = consentLaunch() ?: return false
        // A consent written during this launch returns false here, so sharing starts only on the
        // next launch.
        return consentedLaunch != launch.id
    }

    internal suspend fun recordFeatureClick(feature: DesktopFeature) {
        if (!optedInAtLaunch || !usageSharingAvailable) return
        serialized {
            val token = lastRecord?.renewal ?: return@serialized
            if (cached?.valid != true || !consentForLaunch()) return@serialized

            // trySend drops the click without waiting once 128 clicks are queued.
            featureClicks.trySend(QueuedClick(token, DesktopFeatureClick(UUID.randomUUID(), feature.key)))
        }
    }

    internal suspend fun reportDesktopOpen() {
        if (optedInAtLaunch && usageSharingAvailable) {
            // Waits for a valid enforced status before reporting the open.
            states.first { it.enforced && it.valid }
            sendUsage { remote, token, keys, launch ->
                remote.reportOpen(token, keys, launch, ::consentForLaunch)
            }
        }
    }

    // Sends queued feature clicks in batches of up to 32.
    internal suspend fun reportDesktopFeatures() {
        if (!optedInAtLaunch || !usageSharingAvailable) return
        // This loop runs until the channel closes; the one-second pause lets more clicks gather
        // before the batch is drained.
        for (first in featureClicks) {
            delay(1000)
            val batch = mutableListOf(first)
            while (batch.size < 32) {
                batch += featureClicks.tryReceive().getOrNull() ?: break
            }
            // A batch spanning a sign-out breaks up so each click is signed by its own grant.
            batch.groupBy(QueuedClick::renewal, QueuedClick::event).forEach { (renewal, events) ->
                sendUsage(renewal) { remote, token, keys, launch ->
                    remote.reportFeatures(token, keys, launch, events, ::consentForLaunch)
                }
            }
        }
    }

    // Tries up to three times with a growing pause between attempts.
    private suspend fun sendUsage(
        expectedRenewal: String? = null,
        send: (LicenseAccount, String, KeyPair, DesktopLaunch) -> Boolean,
    ) {
        val launch = desktopLaunch ?: return
        val remote = account ?: return
        repeat(3) { attempt ->
            val credentials = serialized {
                val token = lastRecord?.renewal
                val keys = loadedKeys
                if (token == null || keys == null || cached?.valid != true || !consentForLaunch()) {
                    null
                } else if (expectedRenewal == null || token == expectedRenewal) {
                    token to keys
                } else {
                    null
                }
            } ?: return
            val finished = try {
                runInterruptible(Dispatchers.IO) { send(remote, credentials.first, credentials.second, launch) }
            } catch (_: IOException) {
                false
            } catch (_: JacksonException) {
                false
            }
            if (finished) return
            // Pauses 5 s after the first failure and 10 s after the second; nothing follows the
            // third.
            if (attempt < 2) delay(5_000L * (attempt + 1))
        }
    }

    internal suspend fun picture(): LicensePicture.Image? = profile?.picture?.let { address ->
        runInterruptible(Dispatchers.IO) { pictures.read(address) }
    }

    @Throws(IOException::class)
    private fun forgetProfile() {
        profile = null
        pictures.forget()
    }

    suspend fun preview(enabled: Boolean): LicenseStatus = serialized {
        require(development) { "Login testing is available only in a development launch." }
        if (enabled) {
            preview.createDirectories()
            // Reset only when switching on from off; enabling again while already testing keeps
            // the stored test license.
            if (!testing) {
                // Starts each development test from a blank account with no paid features.
                storage.save(InstalledLicense())
                forgetProfile()
            }
            Files.writeString(marker, "")
        } else {
            marker.deleteIfExists()
        }
        testing = enabled
        pending = null
        // Clearing these makes the evaluation below check online at once instead of reusing the
        // cache.
        nextCheck = null
        cached = null
        publish(evaluate())
    }

    suspend fun login(port: Int, signup: Boolean): String = serialized {
        val remote = account
        require(enforced && key != null && remote != null) {
            "Configure the license public key and account page to use Google sign-in."
        }
        val verifier = AppLogin.verifier()
        pending = verifier
        // Compared against epoch seconds from the same clock in complete.
        pendingUntil = clock.instant().epochSecond + 1_800 // 30 minutes.
        // Builds the account page address in either signup or login mode.
        remote.page.toString() +
            "#challenge=${AppLogin.challenge(verifier)}&port=$port" +
            "&mode=${if (signup) "signup" else "login"}"
    }

    suspend fun complete(code: String, challenge: String): LicenseStatus = serialized {
        val verifier = pending
        // Any mismatch, an expired window, or a sign-in never started in this process gives the
        // same message.
        require(
            enforced &&
                verifier != null &&
                clock.instant().epochSecond < pendingUntil &&
                AppLogin.challenge(verifier) == challenge &&
                AppLogin.parameter.matches(code),
        ) { "Start sign-in again in the app." }
        val remote = requireNotNull(account)
        // A fresh key pair is made for every sign-in, and it is stored before the exchange, so a
        // locked credential store stops sign-in before any code is spent.
        val keys = DeviceProof.generate()
        val publicKey = DeviceProof.encoded(keys.public.encoded)
        try {
            keyring.store(keys)
        } catch (_: IOException) {
            throw IllegalArgumentException("Unlock the operating system credential store and try again.")
        }
        val renewal = try {
            remote.exchange(code, verifier, publicKey)
        } catch (e: IOException) {
            // Logs the exact endpoint and transport cause for diagnosis while telling the user what matters.
            System.err.println(
                "Sign-in: the account service at ${remote.page.host} could not be reached. ${AccountUnreachable.logged(e)}",
            )
            throw IllegalArgumentException(AccountUnreachable.sentence(e))
        }
        storage.save(InstalledLicense(publicKey, renewal, remote.page.toString()))
        // pending is cleared only on success; a failed exchange leaves the verifier usable until
        // pendingUntil.
        pending = null
        nextCheck = null
        loadedKeys = keys
        publish(evaluate())
    }

    private fun evaluate(): LicenseStatus {
        if (!enforced) return evaluateResult(valid = true, message = "Login is skipped for this build.")
        val key = key ?: return evaluateResult(
            valid = false,
            message = if (development) "Set WTFCODE_DEV_LICENSE_PUBLIC_KEY and restart dev to test Google sign-in." else "The license public key is missing.",
        )
        val record = storage.read()
        val remote = account ?: return evaluateResult(valid = false, message = "The account service is not configured.")
        val renewal = record.renewal ?: return evaluateResult(
            valid = false,
            message = "Sign in with Google on this installation.",
            firstSignIn = true,
        )
        // A record with a malformed key, or one saved against a different account page, counts as
        // not signed in.
        if (!DeviceProof.validKey(record.publicKey) || remote.page.toString() != record.account) {
            return evaluateResult(valid = false, message = "Sign in with Google on this installation.", firstSignIn = true)
        }
        // Reuses the cached status until the next check is due.
        // A failed renewal may keep the last valid status, but only for the same installation.
        val start = ticks()
        // Reuse requires the same stored record and a next check still in the future; a changed
        // record always forces a new check.
        if (lastRecord == record) nextCheck?.let { waitUntil ->
            if (waitUntil - start > 0) cached?.let { return it }
        }
        // Captured before cached is cleared below, so a failed check can still fall back to it.
        val heldGrant = cached?.takeIf { it.valid && lastRecord == record }

        // Keys stay loaded for the same record, so the keyring is read once per installation
        // rather than on every check.
        if (record != lastRecord) loadedKeys = null // Reloads keys only when the installation changes.
        lastRecord = record
        // Retries soon unless a successful check sets a later time.
        nextCheck = start + TimeUnit.SECONDS.toNanos(5)
        cached = null
        val status = try {
            val keys = loadedKeys ?: keyring.load(record.publicKey).also { loadedKeys = it }
            val check = remote.renew(renewal, keys)
            when (check.response.statusCode()) {
                200 -> {
                    val reply = Json.mapper.readTree(check.response.body())
                    val token = reply.path("license").asString("")
                    val grant = LicenseToken.verify(token, key, check.nonce, record.publicKey, 86_400L)
                    if (grant == null) {
                        evaluateResult(false, "The account service returned an invalid subscription check.")
                    } else {
                        profile = reply.path("email").asString("").takeIf(String::isNotBlank)?.let { email ->
                            Profile(
                                email,
                                reply.path("name").asString("").takeIf(String::isNotBlank),
                                reply.path("picture").asString("").takeIf(String::isNotBlank),
                            )
                        }
                        received.value = LicenseAnnouncements.read(reply)
                        // Measures the grant lifetime on the monotonic clock and renews at half of it.
                        val lifetime = TimeUnit.SECONDS.toNanos(grant.expiresAt - grant.issuedAt)
                        val until = start + lifetime
                        grantDeadline = until
                        nextCheck = start + lifetime / 2
                        // A request slower than the whole grant lifetime yields an invalid status,
                        // although the deadline and next check are already set.
                        if (until - ticks() > 0) {
                            evaluateResult(true, "Subscription checked online.", grant.expiresAt)
                        } else {
                            evaluateResult(false, "The subscription check expired. Reconnecting.")
                        }
                    }
                }
                401 -> {
                    // Forgets only this installation's key and never a newer concurrent login.
                    storage.save(InstalledLicense(), record)
                    forgetProfile()
                    evaluateResult(false, "This installation is no longer signed in. Sign in with Google again.")
                }
                402 -> evaluateResult(false, "An active subscription is required. Sign in to manage billing.")
                else -> evaluateKept(heldGrant, start, evaluateResult(false, "Connect to the account service to verify your subscription."))
            }
        } catch (_: IOException) {
            evaluateKept(heldGrant, start, evaluateResult(false, "Connect to the account service and unlock your operating system credential store."))
        } catch (_: JacksonException) {
            evaluateKept(heldGrant, start, evaluateResult(false, "The account service returned an unreadable subscription check."))
        }
        cached = status
        return status
    }

    // Builds a status; the profile shows only while the license is valid and enforced.
    private fun evaluateResult(
        valid: Boolean,
        message: String,
        expires: Long? = null,
        firstSignIn: Boolean = false,
    ): LicenseStatus {
        val user = profile.takeIf { valid && enforced }
        return LicenseStatus(
            enforced,
            valid,
            message,
            development,
            key != null && account != null,
            expires,
            firstSignIn,
            user?.email,
            user?.name,
            pictures.path(user?.picture),
            usageSharing = user != null && optedInAtLaunch && consentForLaunch(),
        )
    }

    // Keeps the last valid status through a failed check until its grant runs out.
    private fun evaluateKept(held: LicenseStatus?, start: Long, failed: LicenseStatus): LicenseStatus {
        val deadline = grantDeadline
        if (held != null && deadline != null && deadline - ticks() > 0) {
            // Next check comes either after a short interval or exactly at the dying grant, whichever is sooner.
            val retry = start + TimeUnit.SECONDS.toNanos(RETRY_SECONDS)
            // For example, with the grant 10 s from running out, the 30 s retry is too late, so
            // the next check lands on the deadline.
            nextCheck = if (deadline - retry > 0) retry else deadline
            return held
        }
        return failed
    }

    // A feature click queued with the renewal token it was recorded under.
    private data class QueuedClick(val renewal: String, val event: DesktopFeatureClick)

    // A status and the deadline after which it no longer holds.
    private data class Decision(val status: LicenseStatus, val deadline: Long?)

    companion object {
        // Retry interval after a failed check while the last grant still holds.
        private const val RETRY_SECONDS = 30L

        // Reads a bundled text resource, trimmed, or null when it is absent.
        private fun resource(name: String): String? = LicenseGate::class.java
            .getResourceAsStream("/$name")?.bufferedReader()?.use { it.readText().trim() }

        // A bundled marker tells a local build apart from a release.
        private fun isLocalBuild(): Boolean = resource("license-local-build.txt") == "local"

        // The bundled key wins; the environment key counts only in a local build.
        private fun configuredKey(): PublicKey? {
            val encoded = resource("license-public-key.txt")
                ?: System.getenv("WTFCODE_LICENSE_PUBLIC_KEY")?.takeIf { isLocalBuild() }
            // A bundled key that is present but blank returns null here; the environment key is
            // not tried, because it is consulted only when the resource is absent.
            val configured = encoded?.takeIf { it.isNotBlank() } ?: return null
            return LicenseToken.publicKey(configured)
        }
    }
}
