package evvirel.videodelay.desktop.link

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import evvirel.videodelay.domain.PairingPayload
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Renders a pairing URL as a QR code Compose image. Returns `null` when the payload has no URL
 * or encoding fails.
 *
 * [make] draws its bitmap from [matrix] (M error correction, no margin), one pixel per module.
 */
object QRCodeImage {
    fun matrix(payload: PairingPayload): BitMatrix? {
        val text = payload.url ?: return null
        // Any encoder failure, such as text too long for a QR code, becomes null.
        return runCatching {
            QRCodeWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0)
            )
        }.getOrNull()
    }

    fun make(payload: PairingPayload): ImageBitmap? {
        val matrix = matrix(payload) ?: return null
        val w = matrix.width
        val h = matrix.height
        // Four bytes per module; for example a 25×25 matrix gives 2500 bytes.
        val pixels = ByteArray(w * h * 4)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val dark = matrix.get(x, y)
                // Blue, green and red bytes all get the same value, so the byte order does not
                // affect the grey level.
                val v = if (dark) 0x00.toByte() else 0xFF.toByte() // BGRA: black modules
                val off = (y * w + x) * 4
                pixels[off] = v
                pixels[off + 1] = v
                pixels[off + 2] = v
                // Alpha is always full, matching the opaque alpha type declared below.
                pixels[off + 3] = 0xFF.toByte()
            }
        }
        val bitmap = Bitmap()
        val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
        bitmap.allocPixels(info)
        // The row stride is w * 4 because rows are packed with no padding.
        bitmap.installPixels(info, pixels, w * 4)
        return bitmap.asComposeImageBitmap()
    }
}
