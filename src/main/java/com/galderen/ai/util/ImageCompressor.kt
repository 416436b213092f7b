/*
 * Turns an image URI into JPEG bytes. It decodes the image, rotates it by its EXIF orientation,
 * scales it so the long edge is at most 1024, and encodes it at quality 80. If the result is over
 * 500,000 bytes it is encoded again at 60. The URI is opened twice, once for pixels and once for
 * EXIF, and intermediate bitmaps are recycled before returning.
 */
package com.galderen.ai.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 图片压缩工具
 * 将原图纠正方向、缩放并压缩为 JPEG，控制在合理大小。
 */
object ImageCompressor {

    private const val MAX_LONG_EDGE = 1024
    private const val JPEG_QUALITY = 80
    private const val JPEG_QUALITY_LOW = 60
    private const val MAX_FILE_SIZE_BYTES = 500_000L

    /**
     * 从 Uri 读取图片并压缩为字节数组
     * @param context 用于访问 ContentResolver
     * @param uri 原图 Uri
     * @return JPEG 字节数组
     */
    @Throws(IOException::class)
    fun compress(context: Context, uri: Uri): ByteArray {
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("无法打开图片: $uri")
        // decodeStream returns null for data it cannot decode; that case is reported as
        // IllegalArgumentException, not IOException.
        val original = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        if (original == null) {
            throw IllegalArgumentException("无法解码图片: $uri")
        }

        val rotated = correctOrientation(context, uri, original)
        val scaled = scaleDown(rotated)
        var result = encodeJpeg(scaled, JPEG_QUALITY)

        // 超过大小上限时降低质量重新编码
        if (result.size > MAX_FILE_SIZE_BYTES) {
            // There is only one retry, so the quality-60 result is returned even if it is still
            // over the limit.
            result = encodeJpeg(scaled, JPEG_QUALITY_LOW)
        }

        // scaleDown and correctOrientation return their input when there is nothing to do, so
        // these identity checks keep a shared bitmap from being recycled twice.
        if (scaled !== rotated && scaled !== original) {
            scaled.recycle()
        }
        if (rotated !== original) {
            rotated.recycle()
        }
        original.recycle()

        return result
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val longEdge = maxOf(w, h)
        if (longEdge <= MAX_LONG_EDGE) return bitmap

        // E.g. 4000x3000 gives ratio 0.256, so 1024x768, which keeps the aspect ratio.
        val ratio = MAX_LONG_EDGE.toFloat() / longEdge
        val newW = (w * ratio).toInt()
        val newH = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
    }

    private fun correctOrientation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        // EXIF is read from a second stream; if it cannot be opened or parsed, the bitmap is
        // returned without rotation.
        val exifStream = try {
            context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
        } catch (_: Exception) { null } ?: return bitmap

        val orientation = exifStream.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )
        // Only the three plain rotations are applied; normal, mirrored and unknown orientations
        // leave the bitmap as is.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        return baos.toByteArray()
    }
}
