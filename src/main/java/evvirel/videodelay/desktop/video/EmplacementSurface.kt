package evvirel.videodelay.desktop.video

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import evvirel.videodelay.domain.Ticks

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlin.math.roundToInt

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Software drawn picture surface.
 *
 * video frame is BGRA and not into vram but on RAM.
 * the writer writes into the passed RAM address directly and the picture is drawn with compose
 * as an image into a Picture composable.
 *
 *  *******
 *
 * we use 6 sections because the writer works on one while another is used by compose and
 * the one we display at the next frame.
 *
 * the composable works by a version invalidation.
 *
 * CAREFUL : there are locks, very easy to have concurrency issues and blocking.
 *
 * the rotation given by [FeedOrientation] is applied while drawing, with a scale then a
 * rotation around the center, all by compose.
 */
class EmplacementSurface(val orientation: FeedOrientation = FeedOrientation()) {

    private class Slot(val bitmap: Bitmap, val image: ImageBitmap, val address: Long, val rowBytes: Int)


    //LOCKS

    // one lock to rule them all
    private val lock = Any()

    //CAPSULE

    // the buffers
    private val slots = arrayOfNulls<Slot>(SLOTS)

    // something write on it
    private val busy = BooleanArray(SLOTS)

    // claimed and not yet written: the writer may be writing its pixels
    private val writing = BooleanArray(SLOTS)

    // timestamp of the frame written in each slot
    private val filmed = arrayOfNulls<Ticks>(SLOTS)

    // actual size of storage
    private var slotSize: IntSize = IntSize.Zero

    // displayed with compose in that slot
    @Volatile private var front = -1

    // drawing now, so on his way
    private var drawn = -1

    // the unused chunks
    private val retired = ArrayList<Bitmap>()

    @Volatile private var rotation = 0

    private val generation = mutableLongStateOf(0L)



    private val _displaySize = MutableStateFlow<IntSize?>(null)

    /**
     * the size to use into the front of the screen, so we can integrate to the layer
     * used (like a window)
     */
    val displaySize: StateFlow<IntSize?> = _displaySize.asStateFlow()

    /**
     * Count the picture's shown
     */
    @Volatile var shown: Long = 0
        private set


    // ITEMS

    fun claim(width: Int, height: Int): Int {
        synchronized(lock) {
            if (width <= 0 || height <= 0) return -1

            // Size changed
            val target = IntSize(width, height)
            // When the size changes, every idle slot is dropped at once, so the next claims
            // allocate the new size; front and drawn keep their old bitmaps until they stop being
            // held.
            if (slotSize != target) {
                slotSize = target
                // Recycle free idle slots now so we use them next time
                for (index in 0 until SLOTS) {
                    if (!held(index) && !busy[index]) retire(index)
                }
            }

            for (index in 0 until SLOTS) {
                // A slot is skipped while the writer owns it or compose shows or draws it; with
                // six slots a free one stays available even with several frames in flight.
                if (busy[index] || held(index)) continue
                val old = slots[index]
                // Reuse slot if n usage and he can contain
                val fits = old != null && old.bitmap.width == width && old.bitmap.height == height
                // A slot with no bitmap or with another size gets a fresh allocation; the old
                // bitmap goes to the retired list instead of being closed here.
                if (!fits) {
                    retire(index)
                    slots[index] = make(width, height)
                }
                busy[index] = true
                writing[index] = true
                return index
            }
            // -1 means no slot is free or the size was not positive; the caller gets no address
            // for it.
            return -1
        }
    }


    // a slot we can take or not, depend of his show or n and n processed from compose
    private fun held(index: Int): Boolean = index == front || index == drawn

    // keep aside, closed later by the drawing side
    private fun retire(index: Int) {
        slots[index]?.let { retired.add(it.bitmap) }
        slots[index] = null
    }

    /**
     * pointer to the RAM
     */
    fun address(index: Int): Long = synchronized(lock) { slots[index]!!.address }

    // number of bytes in one row of a slot we CANT use bitmap width in pixel
    fun rowBytes(index: Int): Int = synchronized(lock) { slots[index]!!.rowBytes }

    fun written(index: Int, pts: Ticks? = null) {
        // The timestamp is stored under the lock so show() can read it to pick the rotation for
        // this frame.
        val slot = synchronized(lock) { filmed[index] = pts; writing[index] = false; slots[index] }
        // Tell Skia the pixels changed
        slot?.bitmap?.notifyPixelsChanged()
    }

    /**
     * main display of the active picture
     */
    fun show(index: Int) {
        synchronized(lock) {
            val pic = slots[index] ?: return
            // Setting front also releases the previous front for reuse, unless compose is still
            // drawing it.
            front = index
            busy[index] = false
            rotation = orientation.rotation(filmed[index])
            updateSize(pic.bitmap.width, pic.bitmap.height)
        }
        // shown and the generation are bumped outside the lock; bumping the generation makes
        // Picture redraw.
        shown++
        generation.longValue++
    }

    /**
     * recycle
     * slot claimed without showing one
     */
    fun discard(index: Int) {
        synchronized(lock) {
            // A held slot is left alone so a stale index cannot free the slot on screen.
            if (index !in 0 until SLOTS || held(index)) return
            busy[index] = false
            writing[index] = false
        }
    }

    fun releaseAll() {
        synchronized(lock) {
            for (index in 0 until SLOTS) {
                if (!held(index) && !writing[index]) busy[index] = false
            }
        }
    }

    /**
     * turn off the display when a new stream starts
     */
    fun clear() {
        synchronized(lock) {
            front = -1
            // busy is reset for every slot but those still being written, which their writer gives
            // back itself.
            for (index in 0 until SLOTS) if (!writing[index]) busy[index] = false
            _displaySize.value = null
        }
        generation.longValue++
    }

    /**
     * if a decoder tell with different of [FeedOrientation] computed,
     */
    fun setRotation(degrees: Long) {
        orientation.report(degrees)
        // override
        val changed = synchronized(lock) {
            // A reported angle may change the rotation of the frame already on screen, so the
            // visible size is recomputed from the front slot.
            val next = orientation.rotation(filmed.getOrNull(front))
            if (next == rotation) {
                false
            } else {
                rotation = next
                slots.getOrNull(front)?.let { updateSize(it.bitmap.width, it.bitmap.height) }
                true
            }
        }
        if (changed) generation.longValue++
    }

    // size visible with the rotation
    private fun updateSize(width: Int, height: Int) {
        val sideways = rotation == 90 || rotation == 270
        // A quarter turn swaps the sides, so 1920x1080 rotated by 90 becomes 1080x1920.
        val visible = if (sideways) IntSize(height, width) else IntSize(width, height)
        val value = _displaySize.value
        if (value == null || value != visible) _displaySize.value = visible
    }

    /**
     * allocates the pixels in RAM,
     * access through address
     */
    private fun make(width: Int, height: Int): Slot {
        val bitmap = Bitmap()
        // Each pixel takes four bytes in BGRA order and is opaque, so alpha is ignored.
        bitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
        val pixels = bitmap.peekPixels() ?: error("a bitmap with no pixels")
        // The address and row stride are read once here; they stay valid until the bitmap is
        // closed.
        return Slot(bitmap, bitmap.asComposeImageBitmap(), pixels.addr, pixels.rowBytes)
    }

    // SURFACE

    @Composable
    fun Picture(modifier: Modifier) {
        Canvas(modifier) {
            // read only to redraw on each new generation
            generation.longValue

            // Marking the front slot as drawn keeps claim() from handing it to the writer or
            // retiring it while this pass reads its pixels; it stays held until the next pass
            // picks another front.
            val (slot, spent) = synchronized(lock) {
                drawn = front
                val spent = if (retired.isEmpty()) null else retired.toList().also { retired.clear() }
                slots.getOrNull(front) to spent
            }
            // close the retired bitmaps outside the lock
            spent?.forEach { it.close() }
            if (slot == null) return@Canvas

            val angle = rotation
            val sideways = angle == 90 || angle == 270
            val picWidth = if (sideways) slot.bitmap.height else slot.bitmap.width
            val picHeight = if (sideways) slot.bitmap.width else slot.bitmap.height
            // aspect ratio, smallest one to keep everything into the bounds
            val scale = minOf(size.width / picWidth, size.height / picHeight)
            // The size uses the unrotated bitmap because the rotate block turns it afterwards;
            // picWidth and picHeight are only for the fit.
            val width = (slot.bitmap.width * scale).roundToInt()
            val height = (slot.bitmap.height * scale).roundToInt()
            val center = Offset(size.width / 2f, size.height / 2f)
            // drawn rotated around the center of the surface
            rotate(angle.toFloat(), pivot = center) {
                // The image is centered before rotating, so turning it around the same center
                // keeps it centered.
                val x = (center.x - width / 2f).roundToInt()
                val y = (center.y - height / 2f).roundToInt()
                drawImage(
                    image = slot.image,
                    dstOffset = IntOffset(x, y),
                    dstSize = IntSize(width, height),
                    filterQuality = FilterQuality.Low,
                )
            }
        }
    }

    companion object {
        const val SLOTS = 6
    }
}
