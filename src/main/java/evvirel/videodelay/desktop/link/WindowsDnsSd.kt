package evvirel.videodelay.desktop.link

import evvirel.videodelay.desktop.platform.Log
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.WString
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Publishes a DNS-SD service on Windows through `DnsServiceConstructInstance`
 * and `DnsServiceRegister` (`dnsapi.dll`).
 *
 * ## Registration protocol
 *
 *  1. `DnsServiceConstructInstance` with the full instance name, the host name,
 *     no addresses, zero priority/weight and the TXT pairs.
 *  2. `DnsServiceRegister` with that instance and an asynchronous completion
 *     callback; `DNS_REQUEST_PENDING` (9506) is the expected synchronous reply.
 *  3. The request, callback, cancel handle and TXT arrays are rooted in
 *     [inFlight] so the JNA callback is not garbage-collected while the native
 *     side may still call it.
 *
 * ## Teardown
 *
 *  - On registration failure the constructed instance is freed and the roots
 *    are released.
 *  - [Registration.deregister] calls `DnsServiceDeRegister` and frees the
 *    instance once the deregistration has been confirmed.
 *
 * @param hostName the host name the SRV record points at.
 */
internal class WindowsDnsSd(
        private val hostName: String,
) : DnsSdRegistrar {

    override fun register(fullName: String, port: Int, txt: List<Pair<String, String>>): DnsSdRegistration {
        val api = WindowsDnsApi.api

        // Null when there is no TXT; otherwise kept alive with the request below.
        val keyArray = if (txt.isNotEmpty()) StringArray(txt.map { it.first }.toTypedArray(), true) else null
        val valueArray = if (txt.isNotEmpty()) StringArray(txt.map { it.second }.toTypedArray(), true) else null

        val constructed = api.DnsServiceConstructInstance(
                WString(fullName),
                WString(hostName),
                null,           // no IPv4 supplied
                null,           // no IPv6 supplied
                port.toShort(),
                0,              // priority
                0,              // weight
                txt.size,
                keyArray,
                valueArray,
        ) ?: throw DnsSdException("DnsServiceConstructInstance returned nothing for \"$fullName\"")

        val statusLatch = CompletableFuture<Pair<Int, Pointer?>>()
        val callback = object : WindowsDnsApi.InstanceCallback {
            override fun invoke(status: Int, context: Pointer?, instance: Pointer?) {
                // complete returns false when the timeout path has already given up waiting; the
                // late instance then has no owner and is freed here.
                if (!statusLatch.complete(status to instance)) {
                    // Already answered: free the instance so it cannot leak.
                    if (instance != null) runCatching { api.DnsServiceFreeInstance(instance) }
                }
            }
        }

        val request = WindowsDnsApi.RegisterRequest().apply {
            pServiceInstance = constructed
            pRegisterCompletionCallback = callback
        }
        val cancel = WindowsDnsApi.cancelHandle()
        // listOfNotNull drops the TXT arrays when there is no TXT, leaving only the request,
        // callback and cancel handle rooted.
        val keepAlive = listOfNotNull(request, callback, cancel, keyArray, valueArray)
        inFlight.add(keepAlive)

        val initialStatus = api.DnsServiceRegister(request, cancel)
        if (initialStatus != WindowsDnsApi.DNS_REQUEST_PENDING) {
            inFlight.remove(keepAlive)
            api.DnsServiceFreeInstance(constructed)
            throw DnsSdException("DnsServiceRegister \"$fullName\": status $initialStatus")
        }

        val (status, returnedInstance) = try {
            statusLatch.get(REGISTRATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            // The request stays rooted in inFlight after a timeout, since cancellation may still
            // lead the native side to call the callback.
            runCatching { api.DnsServiceRegisterCancel(cancel) }
            // Completed here, so a late callback finds it answered and frees its instance.
            statusLatch.cancel(false)
            throw DnsSdException("DnsServiceRegister \"$fullName\" did not answer within ${REGISTRATION_TIMEOUT_SECONDS} s")
        }

        // When the callback hands back a different instance, the constructed one is no longer
        // referenced and is freed; when it is the same pointer, ownership passes to the
        // Registration.
        if (returnedInstance != constructed) api.DnsServiceFreeInstance(constructed)
        // A zero status with no instance is treated as failure, because the Registration needs an
        // instance to withdraw and free later.
        if (status != WindowsDnsApi.ERROR_SUCCESS || returnedInstance == null) {
            inFlight.remove(keepAlive)
            if (returnedInstance != null) runCatching { api.DnsServiceFreeInstance(returnedInstance) }
            throw DnsSdException("DnsServiceRegister \"$fullName\" completed with status $status")
        }

        // Read back the name the registered instance carries; fall back to the
        // requested name if it cannot be read or is blank.
        val published = runCatching {
            with(WindowsDnsApi) { WindowsDnsApi.ServiceInstance(returnedInstance).pszInstanceName.wideString() }
        }.getOrNull()

        Log.i(TAG, "registered \"${published ?: fullName}\" on port $port, host $hostName")
        // A published name that is blank falls back to the requested name, while the log line
        // above only falls back when the name could not be read.
        return Registration(
                published?.takeIf { it.isNotBlank() } ?: fullName,
                request,
                returnedInstance,
                keepAlive,
        )
    }

    private class Registration(
            override val fullName: String,
            val request: WindowsDnsApi.RegisterRequest,
            val instance: Pointer,
            val keepAlive: List<Any>,
    ) : DnsSdRegistration {

        private var withdrawn = false

        /**
         * Withdraws the registration once; see
         * [DnsSdRegistration.deregister][evvirel.videodelay.desktop.link.DnsSdRegistration.deregister]
         * for the contract.
         */
        @Synchronized
        override fun deregister() {
            if (withdrawn) return
            withdrawn = true

            // Without the DNS API there is nothing to withdraw.
            val api = runCatching { WindowsDnsApi.api }.getOrNull() ?: return
            val confirmed = CompletableFuture<Unit>()
            val deregisterCallback = object : WindowsDnsApi.InstanceCallback {
                override fun invoke(status: Int, context: Pointer?, instance: Pointer?) {
                    if (status != WindowsDnsApi.ERROR_SUCCESS) {
                        Log.w(TAG, "deregistering \"${fullName}\" completed with status $status")
                    }
                    // The original instance is freed by deregister; anything else
                    // handed back here is freed now.
                    if (instance != null && instance != this@Registration.instance) {
                        runCatching { api.DnsServiceFreeInstance(instance) }
                    }
                    confirmed.complete(Unit)
                }
            }
            // The registration's request is reused so deregistration names the same instance the
            // service registered under.
            request.pServiceInstance = instance
            request.pRegisterCompletionCallback = deregisterCallback
            // Root the deregistration callback alongside the registration's
            // objects until it has answered.
            val roots = keepAlive + deregisterCallback
            inFlight.add(roots)

            // A thrown call is folded into -1 so it takes the same not-pending path as any other
            // unexpected status.
            val initialStatus = runCatching {
                api.DnsServiceDeRegister(request, null)
            }.getOrDefault(-1)
            // The registration's own roots are dropped here because `roots` now holds the same
            // objects plus the deregistration callback, so nothing the native side may still call
            // loses its root.
            inFlight.remove(keepAlive)
            if (initialStatus != WindowsDnsApi.DNS_REQUEST_PENDING) {
                Log.w(TAG, "DnsServiceDeRegister \"$fullName\": status $initialStatus")
                // The callback will not fire; stop rooting it.
                inFlight.remove(roots)
                runCatching { api.DnsServiceFreeInstance(instance) }
                return
            }
            // A timeout or interruption counts as unanswered, leaving the instance unfreed and the
            // callback rooted rather than risking a call into freed memory.
            val answered = runCatching {
                confirmed.get(DEREGISTRATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }.isSuccess
            // Only a confirmed deregistration may stop rooting its callback;
            // otherwise it stays rooted in case it still fires.
            if (answered) {
                inFlight.remove(roots)
                runCatching { api.DnsServiceFreeInstance(instance) }
            } else {
                Log.w(TAG, "deregistering \"$fullName\" did not answer; carrying on")
            }
        }
    }

    private companion object {
        const val TAG = "dnssd"

        /** How long to wait for `DnsServiceRegister`'s completion callback. */
        const val REGISTRATION_TIMEOUT_SECONDS = 10L

        /** How long [Registration.deregister] waits for its completion callback. */
        const val DEREGISTRATION_TIMEOUT_SECONDS = 3L
    }
}
