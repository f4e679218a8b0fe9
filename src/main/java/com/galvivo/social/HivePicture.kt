/*
 * Obtains a picture from the gallery, the camera or a URI chooser by launching HiveUiActivity with
 * a lifecycle object that carries the listener and options. getPictureCallback turns an image URI
 * into a Base64 string. It reads the image's size and rotation from MediaStore columns for content
 * URIs, or from the file and its EXIF data for file URIs. It then scales the image while decoding
 * so that neither side exceeds the requested limit, rotates it upright, compresses it to the
 * requested format and quality, and encodes the bytes without line breaks.
 */
package com.galvivo.social

import android.app.Activity
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object HivePicture {

    interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    interface ChooserResultListener {
        fun onResult(uris: Array<Uri>?)
    }

    /**
     * The picture is launched from the most recent activity, and its outcome reaches the caller
     * only through the listener passed to the lifecycle object.
     */
    fun getPictureFromGallery(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            GalleryPictureLifecycle(listener, maxLongSize, outputFileType, quality)
        )
    }

    fun getPictureFromCamera(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            CameraPictureLifecycle(listener, maxLongSize, outputFileType, quality)
        )
    }

    /**
     * Unlike the other two entry points, this one returns chosen URIs and does no decoding or
     * encoding.
     */
    fun getPictureFromChooser(listener: ChooserResultListener) {
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            ChooserPictureLifecycle(listener)
        )
    }

    /**
     * Throws for an unknown URI scheme, a missing MediaStore row or an undecodable image, so
     * callers must catch exceptions.
     */
    @Throws(java.lang.Exception::class)
    fun getPictureCallback(
        activity: Activity,
        uri: Uri,
        maxLongSize: Int,
        outputFileType: String,
        quality: Int
    ): String {
        LoggerImpl.d(uri.toString())
        var picture: InputStream?
        val options = BitmapFactory.Options()
        val scheme = uri.scheme
        var pictureOrientation = 0
        // Only the scheme is checked, with a substring match, so any scheme containing "content"
        // takes the MediaStore path.
        if (scheme != null && scheme.contains( "content",false)) {
            val cursor: Cursor? = activity.contentResolver.query(
                uri,
                arrayOf(
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.TITLE,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.HEIGHT
                ), null, null, null
            )

            // use closes the cursor, and a null cursor from query throws "not found image.". Only
            // the ORIENTATION column, already stored in degrees, is used afterwards.
            cursor?.use {
                it.moveToFirst()
                val imgSize = it.getLong(it.getColumnIndex(MediaStore.Images.ImageColumns.SIZE))
                val mimeType: String? = it.getString(it.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE))
                pictureOrientation = it.getInt(it.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION))
            } ?: throw Exception("not found image.")

            // Decoding with inJustDecodeBounds fills outWidth and outHeight without allocating
            // pixels, and that stream is closed before the real decode.
            if (options.outWidth == 0 || options.outHeight == 0) {
                picture = activity.contentResolver.openInputStream(uri)
                picture?.use {
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(it, null, options)
                }
            }
        } else if (scheme != null && scheme.contains("file", false)) {
            // If the bounds decode fails, BitmapFactory sets outWidth and outHeight to -1. The
            // EXIF image width and length then fill in, or 0 when those tags are absent.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(uri.path, options)
            uri.path?.also {
                val exifInterface = ExifInterface(it)
                val orientation: Int = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                // EXIF orientation codes become degrees, and the mirrored and transposed codes map
                // to 0, so those images are not rotated.
                pictureOrientation = getDegreeFromOrientation(orientation)

                val width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                val height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                if (options.outWidth == -1) options.outWidth = width
                if (options.outHeight == -1) options.outHeight = height
            }
        } else {
            throw Exception("unknwon uri scheme.$uri")
        }
        LoggerImpl.d("Bitmap original w : ${options.outWidth} h :${options.outHeight}")

        // The limit is clamped to between 1 and 8192. For example, maxLongSize 0 gives 1 and 10000
        // gives 8192.
        val maxLongSizeFixed = max(maxLongSize, 1)
        val max = min(8192, maxLongSizeFixed).toFloat()

        // The smaller of the two ratios makes both sides fit. For a 4000x3000 image with a limit
        // of 1024, min(0.256, 0.341) = 0.256, so the long side becomes 1024.
        val targetedRatio: Float = max.let {
            min(it / options.outWidth, it / options.outHeight)
        }
        if (targetedRatio < 1) {
            // If ratio is 1, both sides are resized to the same ratio,
            // so inTargetDensity does not need to be changed.
            var density = 10_000
            // BitmapFactory scales by inTargetDensity / inDensity. With ratio 0.256 that is 2560 /
            // 10000, which turns 4000x3000 into 1024x768. A ratio of 1 or more skips this, so
            // images are never enlarged.
            options.inDensity = density
            density = (density * targetedRatio).toInt()
            options.inTargetDensity = density
        }
        options.inJustDecodeBounds = false

        // A fresh stream is needed because the bounds pass consumed and closed its own stream.
        picture = activity.contentResolver.openInputStream(uri)

        var bm = BitmapFactory.decodeStream(picture, null, options)

        picture?.close()

        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        @Suppress("SENSELESS_COMPARISON")
        if (bm == null) throw Exception("invalid bitmap.")
        // Setting the density changes no pixel data, so the compressed output keeps the scaled
        // width and height.
        bm.density = metrics.densityDpi
        LoggerImpl.d(
            "Bitmap (w:${bm.width}, h:${bm.height})${" "}" +
                    "${bm.rowBytes * bm.height} bytes, Density : ${bm.density} " +
                    "Picture Orientation is $pictureOrientation"
        )
        if (pictureOrientation != 0) bm = getRotatedBitmap(bm, pictureOrientation)
        val pictureBytes = getByteArrFromBitmap(bm, outputFileType, quality)
        // NO_WRAP keeps the whole encoded picture on one line with no newline characters.
        return String(Base64.encode(pictureBytes, Base64.NO_WRAP), Charsets.UTF_8)
    }

    /**
     * Turns a bitmap into encoded bytes. Format names are matched case-insensitively, and a blank
     * or unknown name falls back to JPEG. A null bitmap or an IOException gives null, while any
     * other exception gives an empty array.
     */
    private fun getByteArrFromBitmap(
        bitmap: Bitmap?,
        outputFileType: String,
        quality: Int
    ): ByteArray? {

        var qualityFixed = quality

        val type =
            if (outputFileType.isNullOrBlank()) Bitmap.CompressFormat.JPEG
            else when (outputFileType.uppercase(Locale.US)) {
                "JPG" -> Bitmap.CompressFormat.JPEG
                "JPEG" -> Bitmap.CompressFormat.JPEG
                "PNG" -> Bitmap.CompressFormat.PNG
                "WEBP" -> Bitmap.CompressFormat.WEBP
                else -> Bitmap.CompressFormat.JPEG
            }

        // Quality is clamped to 0 to 100, so 150 becomes 100 and -5 becomes 0. PNG ignores quality
        // because it is lossless.
        if (qualityFixed > 100) qualityFixed = 100
        else if (qualityFixed < 0) qualityFixed = 0

        if (bitmap == null) return null

        var byte: ByteArray? = null

        try {
            ByteArrayOutputStream().use {
                bitmap.compress(type, qualityFixed, it)
                byte = it.toByteArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            return ByteArray(0)
        }

        return byte
    }


    /**
     * Rotates about the centre. createBitmap with the matrix sizes the result to the rotated
     * bounds, so 90 or 270 degrees swaps width and height.
     */
    private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        var current = bitmap
        if (degrees != 0 && current != null) {
            val m = Matrix()
            m.setRotate(
                degrees.toFloat(),
                current.width.toFloat() / 2,
                current.height.toFloat() / 2
            )
            try {
                val rotatedBitmap = Bitmap.createBitmap(
                    current, 0, 0,
                    current.width, current.height, m, true
                )
                // createBitmap may hand back the same bitmap, so the source is recycled only when
                // a new one was made.
                if (current != rotatedBitmap) {
                    current.recycle()
                    current = rotatedBitmap
                }
            } catch (ex: OutOfMemoryError) {
                LoggerImpl.w("getRotatedBitmap Failed. out if Memory")
            }
        }
        return current
    }

    private fun getDegreeFromOrientation(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> 0
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
