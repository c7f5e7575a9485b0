/*
 * Res resolves resource paths under one fixed folder prefix, returning bytes or a URI; its nested
 * objects are empty.
 */
package video_delay.desktopapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  object drawable

  object string

  object array

  object plurals

  object font

  /**
   * Suspends, so it must be called from a coroutine; the path is appended as given after the
   * prefix.
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/video_delay.desktopapp.generated.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/video_delay.desktopapp.generated.resources/$path")
}
