/*
 * Picture picking runs inside the SDK's host activity. PictureLifecycle starts the subclass's
 * intent once, from onCreate. When the matching result comes back, it calls onPicture and then
 * closes the activity. Base64PictureLifecycle turns one Uri into a HivePicture result and reports
 * success or one of two error codes. The gallery and camera subclasses only decide the intent and
 * which Uri to read. The camera variant makes a MediaStore row before launching and deletes it
 * after reading. The chooser variant skips encoding and returns the raw Uris.
 */
package com.galvivo.social

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hivecore.startActivityForResultCatching

/**
 * Results carrying any other request code are ignored by onActivityResult.
 */
private const val REQUEST_PICTURE = 5830

/**
 * Starts a picture screen for a result from the SDK's activity and hands what it answered to
 * onPicture; the activity closes then. A screen that can't start answers as cancelled.
 */
internal abstract class PictureLifecycle : OnActivityLifecycle() {
    abstract fun pictureIntent(activity: Activity): Intent
    abstract fun onPicture(activity: Activity, resultCode: Int, data: Intent?)

    /**
     * A non-null savedInstanceState means the activity was rebuilt after the picture screen had
     * already been started. Launching again would open a second screen.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        if (savedInstanceState != null) return
        activity.startActivityForResultCatching(pictureIntent(activity), REQUEST_PICTURE) {
            // RESULT_CANCELED with no data sends the subclass down its usual no-picture path
            // before the activity closes.
            onPicture(activity, Activity.RESULT_CANCELED, null)
            activity.finish()
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PICTURE) return
        // onPicture runs before finish, so the listener gets its answer, and the camera row is
        // deleted, while the activity is still open.
        onPicture(activity, resultCode, data)
        activity.finish()
    }
}

/** A picture the player took or picked, as HivePicture.getPictureCallback encodes it. */
internal abstract class Base64PictureLifecycle(
    private val listener: HivePicture.HivePictureResultListener,
    private val maxLongSize: Int,
    private val outputFileType: String,
    private val quality: Int
) : PictureLifecycle() {
    protected fun answer(activity: Activity, uri: Uri?) {
        // Both a cancelled screen and an OK result with no Uri arrive here as null.
        if (uri == null) return listener.onHivePictureResult(ResultAPI(ResultAPI.Code.SocialHIVESocialDialogClosed, "No picture"), null)
        // Any exception from decoding is logged and turned into null. A throw and a null return
        // therefore produce the same SocialInvalidParam answer.
        val picture = runCatching { HivePicture.getPictureCallback(activity, uri, maxLongSize, outputFileType, quality) }
            .onFailure { LoggerImpl.w("HivePicture: $uri: $it") }.getOrNull()
        if (picture == null) listener.onHivePictureResult(ResultAPI(ResultAPI.Code.SocialInvalidParam, "Unreadable picture"), null)
        else listener.onHivePictureResult(ResultAPI(), picture)
    }
}

/** A picture picked from the device's images. */
internal class GalleryPictureLifecycle(listener: HivePicture.HivePictureResultListener, maxLongSize: Int, outputFileType: String, quality: Int) :
    Base64PictureLifecycle(listener, maxLongSize, outputFileType, quality) {
    /**
     * Only image content that can be opened as a stream is offered.
     */
    override fun pictureIntent(activity: Activity) = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)

    /**
     * Any result other than RESULT_OK drops the Uri even if data carries one, so a cancel becomes
     * SocialHIVESocialDialogClosed.
     */
    override fun onPicture(activity: Activity, resultCode: Int, data: Intent?) =
        answer(activity, data?.data.takeIf { resultCode == Activity.RESULT_OK })
}

/** A photo the camera takes into a new entry of the device's images, dropped once read. */
internal class CameraPictureLifecycle(listener: HivePicture.HivePictureResultListener, maxLongSize: Int, outputFileType: String, quality: Int) :
    Base64PictureLifecycle(listener, maxLongSize, outputFileType, quality) {
    /**
     * The MediaStore row made for this capture. It is null until pictureIntent runs, or when
     * insert returns null.
     */
    private var photo: Uri? = null

    override fun pictureIntent(activity: Activity): Intent {
        // An empty row under the external images collection. The camera writes the photo into it
        // through EXTRA_OUTPUT.
        photo = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo)
    }

    override fun onPicture(activity: Activity, resultCode: Int, data: Intent?) {
        answer(activity, photo.takeIf { resultCode == Activity.RESULT_OK })
        // The row is deleted after answer has read it, whatever the result code, so a cancelled
        // capture leaves no empty image behind.
        photo?.let { activity.contentResolver.delete(it, null, null) }
    }
}

/** The files the player picked for a web page's file input; null when none was. */
internal class ChooserPictureLifecycle(private val listener: HivePicture.ChooserResultListener) : PictureLifecycle() {
    override fun pictureIntent(activity: Activity): Intent =
        Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), null)

    override fun onPicture(activity: Activity, resultCode: Int, data: Intent?) {
        val clip = data?.clipData
        // clipData is used when present; with three picked files it gives an array of three.
        // Otherwise the single data Uri is wrapped in an array, and no data at all gives null.
        val uris = if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data?.data?.let { arrayOf(it) }
        // A non-OK result yields null even when Uris were returned.
        listener.onResult(uris.takeIf { resultCode == Activity.RESULT_OK })
    }
}
