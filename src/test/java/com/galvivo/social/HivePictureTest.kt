/*
 * Tests the gallery and camera paths of HivePicture under Robolectric, with native graphics so
 * that bitmaps decode. Each request starts HiveUiActivity from the game activity. answerScreen
 * builds that activity, answers the system screen it started for a result and checks that it
 * finishes; the listener then holds one result paired with the Base64 image, or with null. The
 * gallery test reads a 400x300 JPEG through a registered content URI, expects it scaled to 100
 * wide, then checks the cancel and unreadable-URI failures. The camera test writes the photo to
 * the output URI it was given, marks the entry as turned 90 degrees, and expects a rotated result
 * and a deleted entry.
 */
package com.galvivo.social

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.ResultAPI
import com.galvivo.TestSdk
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Pictures from the gallery and the camera as Base64, with the system screens answered by the test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HivePictureTest {
    /**
     * Created fresh before each test so every request has a game activity whose started intents
     * can be read.
     */
    private lateinit var game: Activity
    /**
     * Each result paired with its Base64 string; the gallery test consumes them one at a time, and
     * the camera test expects exactly one.
     */
    private val results = ArrayList<Pair<ResultAPI, String?>>()
    private val listener = object : HivePicture.HivePictureResultListener {
        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) { results += result to base64encodeString }
    }

    @Before fun start() {
        TestSdk.start()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** A 400x300 JPEG. */
    private fun jpeg() = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    /** The SDK's activity made, the system screen it started for a result, answered with resultCode and data. */
    private fun answerScreen(resultCode: Int, data: (Intent) -> Intent?): Intent {
        // The intent the SDK started from the game activity is used to build its activity; setup
        // runs the lifecycle, after which that activity has started the system screen.
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        val screen = shadowOf(ui).nextStartedActivityForResult
        // data receives the screen's intent, so a caller can act on its extras, such as the camera
        // output URI, before choosing what to return.
        shadowOf(ui).receiveResult(screen.intent, resultCode, data(screen.intent))
        assertTrue(ui.isFinishing)
        return screen.intent
    }

    /**
     * Decodes the Base64 back into a bitmap and returns its width and height, so scaling and
     * rotation are checked without comparing bytes.
     */
    private fun size(base64: String?) = Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }.run { width to height }

    @Test fun galleryScalesThePickedPicture() {
        val picked = game.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
        // The inserted entry has no content of its own, so the JPEG bytes are supplied for every
        // read of that URI.
        shadowOf(game.contentResolver).registerInputStreamSupplier(picked, jpeg()::inputStream)
        HivePicture.getPictureFromGallery(100, "png", 90, listener)
        val picker = answerScreen(Activity.RESULT_OK) { Intent().setData(picked) }
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        val (result, base64) = results.removeAt(0)
        assertTrue(result.toString(), result.isSuccess)
        // With 100 passed as the first argument, 400x300 keeps its 4:3 ratio: 100 wide and
        // 300*100/400 = 75 high.
        assertEquals(100 to 75, size(base64))

        // Closing the picker, or a picture that can't be read, gives no picture.
        HivePicture.getPictureFromGallery(100, "png", 90, listener)
        answerScreen(Activity.RESULT_CANCELED) { null }
        HivePicture.getPictureFromGallery(100, "png", 90, listener)
        // Nothing is registered for an ftp URI, so it cannot be read, and the result is
        // SocialInvalidParam with no string.
        answerScreen(Activity.RESULT_OK) { Intent().setData(Uri.parse("ftp://a/b.jpg")) }
        assertEquals(listOf(ResultAPI.Code.SocialHIVESocialDialogClosed to null, ResultAPI.Code.SocialInvalidParam to null),
            results.map { it.first.code to it.second })
    }

    @Test fun cameraTakesThePhotoIntoAnImageEntryTurnedAsItsOrientationSays() {
        val resolver = shadowOf(game.contentResolver)
        val photo = jpeg()
        HivePicture.getPictureFromCamera(100, "JPEG", 80, listener)
        val camera = answerScreen(Activity.RESULT_OK) { intent ->
            // The camera app writes the photo where it was asked to; the image entry says it is turned 90 degrees.
            val uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            resolver.registerInputStreamSupplier(uri, photo::inputStream)
            // Sets ORIENTATION to 90 on the entry the camera was given; this is the turn the
            // assertions below expect the SDK to apply.
            game.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.ImageColumns.ORIENTATION, 90) }, null, null)
            null
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val (result, base64) = results.single()
        assertTrue(result.toString(), result.isSuccess)
        // The 400x300 photo scaled to 100 becomes 100x75, and the 90-degree turn swaps that to
        // 75x100.
        assertEquals(75 to 100, size(base64))
        // The image entry made for the photo is dropped once read.
        assertEquals(listOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), resolver.deletedUris)
    }
}
