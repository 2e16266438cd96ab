/*
 * Lets the user pick a profile picture from the camera or the gallery, shows it in the given
 * ImageView and uploads it as the current Parse user's profileImage. choosePicture records the
 * choice in mCamera, and checkPermission then starts either a full-size capture into a temp file,
 * whose path is kept in mSelectedImage, or a gallery pick. setPic reads that stored file path, so
 * it only fits the camera result, while saveImageFromIntent decodes the content Uri carried by a
 * gallery result. The camera path corrects rotation from the file's EXIF tag and the gallery path
 * from the MediaStore orientation column. Both paths then encode the bitmap as JPEG and save the
 * user in the background.
 */
package com.drabeza.powfolio.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.SQLException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.PowFolio
import com.parse.ParseFile
import com.parse.ParseUser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

class ProfileImageUtil(activity: Activity, profileImageView: ImageView) {
    /**
     * Absolute path of the latest capture file; empty until createImageFile runs, and read by
     * setPic and the EXIF-based rotateImage.
     */
    private var mSelectedImage: String = ""
    /**
     * Set by the dialog buttons just before checkPermission branches on it.
     */
    private var mCamera: Boolean = false
    private var activity: Activity = activity
    private var profileImageView: ImageView = profileImageView

    /**
     * Request codes passed to startActivityForResult so each result can be told apart when it
     * returns.
     */
    companion object {
        const val PERMISSION_REQUEST_CODE = 101
        const val CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100
        const val RESULT_LOAD_IMAGE = 1
        const val CROP_IMAGE_REQUEST_CODE_CAMERA = 200
        const val CROP_IMAGE_REQUEST_CODE_GALLERY = 300
    }

    /**
     * createTempFile inserts generated digits between prefix and suffix, giving a name like
     * JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg, so two captures in the same second still get distinct
     * files. If getExternalFilesDir returns null, createTempFile falls back to the default temp
     * directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String =
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? =
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // Stored as a side effect so setPic can later find the photo the camera wrote.
        mSelectedImage = image.absolutePath
        return image
    }

    /**
     * Camera is the positive button and gallery the negative one; dismissing the dialog starts
     * nothing.
     */
    fun choosePicture() {

        val alertDialogBuilder = AlertDialog.Builder(activity)
        // Set a title for alert dialog
        alertDialogBuilder.setTitle(PowFolio.getAppContext().resources.getString(R.string.add_picture))

        // Camera and gallery choices
        alertDialogBuilder.setPositiveButton(PowFolio.getAppContext().resources.getString(R.string.camera)) { _, _ ->
            mCamera = true
            checkPermission()
        }
        alertDialogBuilder.setNegativeButton(PowFolio.getAppContext().resources.getString(R.string.gallery)) { _, _ ->
            mCamera = false
            checkPermission()
        }

        alertDialogBuilder.show()
    }

    /**
     * Branches only on mCamera, so choosePicture, or a direct assignment of the flag, must come
     * first.
     */
    fun checkPermission() {
        if (mCamera) {
            dispatchTakePictureIntent()
        } else {
            val galleryIntent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            activity.startActivityForResult(
                    galleryIntent,
                    RESULT_LOAD_IMAGE
            )

        }
    }

    /**
     * If no app handles ACTION_IMAGE_CAPTURE, nothing happens and no message is shown.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // On failure photoFile stays null and the camera is never launched.
                Toast.makeText(activity, R.string.error_occurred, Toast.LENGTH_SHORT).show()
            }
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                val photoURI: Uri = FileProvider.getUriForFile(
                        activity,
                        "com.graphite.graphite.fileprovider",
                        photoFile
                )
                // With EXTRA_OUTPUT the camera writes the full-size photo into this file instead
                // of returning a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                activity.startActivityForResult(
                        takePictureIntent,
                        CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a sample
     * size aimed at twice the view's size. Example: a 4000x3000 photo in a 500x500 view gives
     * targets of 1000x1000 and min(4, 3) = 3, which the decoder rounds down to a power of two, 2.
     * The view must already be laid out, since a zero width or height makes the integer division
     * throw ArithmeticException.
     */
    fun setPic() {
        // Get the dimensions of the View
        val targetW: Int = profileImageView.width * 2
        val targetH: Int = profileImageView.height * 2

        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true

            // With inJustDecodeBounds set this returns no bitmap but fills outWidth and outHeight.
            BitmapFactory.decodeFile(mSelectedImage, this)
            val photoW: Int = outWidth
            val photoH: Int = outHeight

            // Determine how much to scale down the image
            val scaleFactor: Int = min(photoW / targetW, photoH / targetH)

            // Decode the image file into a Bitmap sized to fill the view
            inJustDecodeBounds = false
            inSampleSize = scaleFactor
            inPurgeable = true
        }

        val bmp = BitmapFactory.decodeFile(mSelectedImage, bmOptions)
        // rotating the image according to its EXIF orientation
        val rotatedBitmap = rotateImage(bmp)
        if (rotatedBitmap != null) {
            profileImageView.setImageBitmap(rotatedBitmap)
        } else {
            profileImageView.setImageBitmap(bmp)
        }
        // The cast throws if there is no logged-in user or it is not a User.
        val user: User = ParseUser.getCurrentUser() as User

        val stream = ByteArrayOutputStream()
        if (rotatedBitmap != null) {
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        } else {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        }
        val data: ByteArray = stream.toByteArray()
        val parseFile = ParseFile("ProfileImage.jpg", data)
        user.profileImage = parseFile
        // Returns at once with no callback attached, so upload errors are not reported here.
        user.saveInBackground()
    }

    /**
     * Rotates with filtering and recycles the input, so callers must not touch img afterwards.
     */
    private fun rotateImage(img: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotatedImg = Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
        img.recycle()
        return rotatedImg
    }

    /**
     * Any exception, including a null Uri or a failed decode, is printed and swallowed, leaving
     * the view and the user untouched if it happens before setImageBitmap.
     */
    fun saveImageFromIntent(data: Intent) {
        val selectedUri = data.data
        try {
            val bitmap: Bitmap = scaleImage(activity, selectedUri)
            profileImageView.setImageBitmap(bitmap)
            val user: User = ParseUser.getCurrentUser() as User
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
            val data: ByteArray = stream.toByteArray()
            val parseFile =
                ParseFile("ProfileImage.jpg", data)
            user.profileImage = parseFile
            user.saveInBackground()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The stream is opened twice because the bounds-only decode consumes it. Dimensions are
     * swapped for 90 and 270 degrees so the limit applies to the image as displayed. Example:
     * 3000x2000 with a 500-pixel view gives max(6, 4) = 6, so inSampleSize 6, which the decoder
     * rounds down to 4 for a 750x500 bitmap, and the rotation follows. The result is encoded and
     * decoded back before being returned.
     */
    @Throws(IOException::class)
    private fun scaleImage(context: Context, photoUri: Uri?): Bitmap {

        var inputStream = context.contentResolver.openInputStream(photoUri!!)
        // Decode image size only
        val o = BitmapFactory.Options()
        o.inJustDecodeBounds = true
        BitmapFactory.decodeStream(inputStream, null, o)
        inputStream!!.close()

        // getOrientation returns -1 when unknown, which the rotate > 0 check below treats as no
        // rotation.
        var rotate = getOrientation(context, photoUri)
        var imageHeight: Int
        var imageWidth: Int

        if (rotate == 90 || rotate == 270) {
            imageHeight = o.outWidth
            imageWidth = o.outHeight
        } else {
            imageHeight = o.outHeight
            imageWidth = o.outWidth
        }
        //shouldn't be more then parentSize
        var parentSize = profileImageView.width
        inputStream = context.getContentResolver().openInputStream(photoUri)

        var b: Bitmap?

        if (imageHeight > parentSize || imageWidth > parentSize) {
            val scale = Math.max(imageWidth / parentSize.toFloat(), imageHeight / parentSize.toFloat())
            // Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale.toInt()
            b = BitmapFactory.decodeStream(inputStream, null, o2)
        } else {
            b = BitmapFactory.decodeStream(inputStream)
        }
        inputStream!!.close()
        if (rotate > 0) {
            val matrix = Matrix()
            matrix.postRotate(rotate.toFloat())
            b = Bitmap.createBitmap(b!!, 0, 0, b.width, b.height, matrix, true)
        }

        val type = context.contentResolver.getType(photoUri)
        val result = ByteArrayOutputStream()
        // PNG types are compressed as PNG; every other or missing type is compressed as JPEG.
        if (type == "image/png") {
            b!!.compress(Bitmap.CompressFormat.PNG, 100, result)
        } else {
            b!!.compress(Bitmap.CompressFormat.JPEG, 100, result)
        }
        val byteArray = result.toByteArray()
        result.close()

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }


    /**
     * Reads the MediaStore orientation column in degrees. It returns -1 when the query gives no
     * cursor, the cursor does not hold exactly one row, or an SQLException is raised.
     */
    private fun getOrientation(context: Context, photoUri: Uri): Int {
        var result = -1
        try {
            var pCur: Cursor? =
                context.contentResolver.query(
                    photoUri,
                    arrayOf<String>(MediaStore.Images.ImageColumns.ORIENTATION),
                    null,
                    null,
                    null
                )
            if (pCur != null) {
                if (pCur.count != 1) {
                    return -1
                }
                pCur.moveToFirst()
                result = pCur.getInt(0)
                pCur.close()
            }
        } catch (ex: SQLException) {
            // Do nothing
        }
        return result
    }

    /**
     * Reads EXIF from mSelectedImage, not from the bitmap, so it only fits the camera file. It
     * returns null for normal, unknown or mirrored orientations and after an IOException, and only
     * the three pure rotations produce a new bitmap.
     */
    private fun rotateImage(bitmap: Bitmap): Bitmap? {
        var bitmapResult: Bitmap? = null
        try {
            val ei = ExifInterface(mSelectedImage)
            val orientation: Int =
                    ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            bitmapResult = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(bitmap, 90)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(bitmap, 180)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(bitmap, 270)
                else -> return null
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmapResult
    }
}
