/*
 * Binds the Windows dnsapi library through JNA and supplies the structures and memory helpers that
 * its service-registration calls take. isAvailable only looks functions up and never touches api,
 * so checking it first avoids a failing load. A caller gets an instance pointer from
 * DnsServiceConstructInstance, puts it in a RegisterRequest with a completion callback, and passes
 * that request with a cancelHandle block to DnsServiceRegister or DnsServiceDeRegister.
 */
package evvirel.videodelay.desktop.link

import com.sun.jna.Callback
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary

/**
 * JNA facade for the Windows DNS Service Registration API. Only service
 * registration is exposed.
 */
object WindowsDnsApi {

    const val ERROR_SUCCESS = 0
    const val ERROR_CANCELLED = 1223
    const val DNS_REQUEST_PENDING = 9506
    const val DNS_QUERY_REQUEST_VERSION1 = 1

    val REQUIRED: List<String> = listOf(
        "DnsServiceConstructInstance",
        "DnsServiceFreeInstance",
        "DnsServiceRegister",
        "DnsServiceDeRegister",
        "DnsServiceRegisterCancel",
    )

    val api: DnsApi by lazy { Native.load("dnsapi", DnsApi::class.java) }

    /**
     * Resolves each name without calling it. Any lookup failure, including a missing library,
     * gives false, and the lazy result is computed once.
     */
    val isAvailable: Boolean by lazy {
        runCatching {
            val library = NativeLibrary.getInstance("dnsapi")
            REQUIRED.forEach { library.getFunction(it) }
            true
        }.getOrDefault(false)
    }

    /**
     * Pointer-sized block passed as the cancel argument. clear() matters because JNA Memory starts
     * uninitialized.
     */
    fun cancelHandle(): Memory = Memory(Native.POINTER_SIZE.toLong()).apply { clear() }

    /**
     * Sizes the block for the text plus a terminating zero: "abc" gets 4 × WCHAR_SIZE bytes, which
     * is 8 when wide chars are two bytes.
     */
    fun wide(text: String): Memory = Memory((text.length + 1L) * Native.WCHAR_SIZE).apply {
        setWideString(0, text)
    }

    /**
     * Returns null for a null pointer instead of failing.
     */
    fun Pointer?.wideString(): String? = this?.getWideString(0)

    /**
     * Receives a status code, the context pointer, and the resulting instance pointer.
     */
    interface InstanceCallback : Callback {
        fun invoke(status: Int, context: Pointer?, instance: Pointer?)
    }

    @Structure.FieldOrder(
        "Version",
        "InterfaceIndex",
        "pServiceInstance",
        "pRegisterCompletionCallback",
        "pQueryContext",
        "hCredentials",
        "unicastEnabled",
    )
    /**
     * FieldOrder fixes the native layout, so reordering or retyping fields changes what the
     * library reads.
     */
    class RegisterRequest : Structure() {
        @JvmField var Version: Int = DNS_QUERY_REQUEST_VERSION1
        @JvmField var InterfaceIndex: Int = 0
        @JvmField var pServiceInstance: Pointer? = null
        @JvmField var pRegisterCompletionCallback: InstanceCallback? = null
        @JvmField var pQueryContext: Pointer? = null
        @JvmField var hCredentials: Pointer? = null
        @JvmField var unicastEnabled: Int = 0
    }

    @Structure.FieldOrder(
        "pszInstanceName",
        "pszHostName",
        "ip4Address",
        "ip6Address",
        "wPort",
        "wPriority",
        "wWeight",
        "dwPropertyCount",
        "keys",
        "values",
        "dwInterfaceIndex",
    )
    class ServiceInstance : Structure {
        @JvmField var pszInstanceName: Pointer? = null
        @JvmField var pszHostName: Pointer? = null
        @JvmField var ip4Address: Pointer? = null
        @JvmField var ip6Address: Pointer? = null
        @JvmField var wPort: Short = 0
        @JvmField var wPriority: Short = 0
        @JvmField var wWeight: Short = 0
        @JvmField var dwPropertyCount: Int = 0
        @JvmField var keys: Pointer? = null
        @JvmField var values: Pointer? = null
        @JvmField var dwInterfaceIndex: Int = 0

        constructor() : this(null)
        /**
         * Wrapping a pointer copies its native contents into the fields at once, while the null
         * path allocates fresh memory and reads nothing.
         */
        constructor(pointer: Pointer?) : super(pointer) {
            if (pointer != null) read()
        }
    }

    /**
     * Method names must match the exported names checked through REQUIRED.
     */
    interface DnsApi : StdCallLibrary {
        @Suppress("FunctionName")
        fun DnsServiceConstructInstance(
            serviceName: WString,
            hostName: WString,
            ip4: Pointer?,
            ip6: Pointer?,
            port: Short,
            priority: Short,
            weight: Short,
            propertiesCount: Int,
            keys: Pointer?,
            values: Pointer?,
        ): Pointer?

        @Suppress("FunctionName")
        fun DnsServiceFreeInstance(instance: Pointer?)

        /**
         * JNA writes the request fields to native memory before the call, and the callback object
         * must stay referenced while the request is pending.
         */
        @Suppress("FunctionName")
        fun DnsServiceRegister(request: RegisterRequest, cancel: Pointer?): Int

        @Suppress("FunctionName")
        fun DnsServiceDeRegister(request: RegisterRequest, cancel: Pointer?): Int

        @Suppress("FunctionName")
        fun DnsServiceRegisterCancel(cancel: Pointer): Int
    }
}
