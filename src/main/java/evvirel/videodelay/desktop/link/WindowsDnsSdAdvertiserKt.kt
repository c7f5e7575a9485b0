@file:JvmName("WindowsDnsSdAdvertiserKt")

package evvirel.videodelay.desktop.link

import java.util.Collections
import java.util.LinkedHashSet

/**
 * Synchronized set; LinkedHashSet keeps insertion order for iteration.
 */
internal val inFlight: MutableSet<Any> = Collections.synchronizedSet(LinkedHashSet())
