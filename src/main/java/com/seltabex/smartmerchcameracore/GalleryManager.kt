/*
 * Stores captured photos for one project and guid as JPEG files plus JSON metadata files under
 * pathToSave/project/guid/images, and reads them back by numeric id. Incoming JPEG bytes or
 * bitmaps are resized into the pixel range set by limitMaxPictureResolutionMp and
 * SmartMerchCameraActivity.limitMinPictureResolutionMp, or kept as they are with EXIF removed, and
 * are then written to disk. After each write, an MD5 of the saved file is put into the metadata,
 * and a second MD5 built from it and the photo time goes to PreferenceManager.
 * removeUnmatchedFiles later uses those stored values to drop files whose contents or registration
 * no longer match. Every lookup first resolves, and if needed creates, the images directory, so
 * changing project or guid redirects all later calls.
 */
package com.seltabex.smartmerchcameracore

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.StatFs
import android.util.Base64
import android.util.Log
import com.seltabex.smartmerchcameracore.local.PreferenceManager
import com.seltabex.smartmerchcameracore.parameter.Resolution
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter

@Suppress("SameParameterValue")
class GalleryManager(
    private val context: Context
) {
    private val logTag = "SmCamera [GM]"
    private val errorDialog = ErrorAlert(context)
    /**
     * Upper pixel-count bound, compared with width times height, not a byte size; above it images
     * are scaled down to about this many pixels.
     */
    val limitMaxPictureResolutionMp = 16000000

    private var firstImageOrientation = 0
    private var firstImageResolution: Resolution? = null

    /**
     * Root folder, resolved once at construction; project and guid subfolders are appended on
     * every call.
     */
    var pathToSave: File = getDir()
    var project = "project"
    var scene: String = context.resources.getString(R.string.smSceneName)
    var guid = "new"

    private fun getDir(): File {
        val dir = context.getExternalFilesDir("")
        return File(dir, "smartcamera")
    }

    /**
     * Reads the orientation from the lowest id's metadata, not from the cached
     * firstImageOrientation field.
     */
    fun getFirstImageOrientation(): Int = if (isFileDirEmpty()) 0 else getFirstOrientation()

    fun getFirstImageResolution(): Resolution? = if (isFileDirEmpty()) null else getFirstResolution()

    /**
     * Ids come only from JSON file names, taking the text before the first dot, so a JPEG whose
     * JSON was never written is not counted; the result is sorted ascending.
     */
    fun getIds(): IntArray {
        val dir = createPathForSaveImg() ?: return intArrayOf()
        var array = intArrayOf()

        // toInt throws if a JSON file name does not start with an integer.
        dir.listFiles { file -> file.name.endsWith(".json") }?.forEach {
            array += it.name.split(".").first().toInt()
        }

        return array.sorted().toIntArray()
    }

    fun getPhotoCount(): Int = getIds().size

    private fun getFirstOrientation(): Int {
        return if (getIds().isEmpty()) {
            0
        } else {
            getOrientationById(getIds().first())
        }
    }

    private fun getFirstResolution(): Resolution? {
        return if (getIds().isEmpty()) {
            null
        } else {
            getMetadataById(getIds().first())?.resolution
        }
    }

    fun getOrientationById(id: Int): Int = getMetadataById(id)?.exifOrientation ?: 0

    // return file path or empty string
    fun getPhotoFileNameById(id: Int): String {
        val dir = createPathForSaveImg() ?: return ""

        val files = dir.listFiles { file ->
            file.name.startsWith("${id}_") && file.name.endsWith(".jpg")
        }

        return if (files.isNullOrEmpty()) {
            ""
        } else {
            files.first().absolutePath
        }
    }

    // return file path or empty string
    fun getJsonFileNameById(id: Int): String {
        val dir = createPathForSaveImg() ?: return ""
        val files = dir.listFiles { file -> file.name.startsWith("${id}.") && file.name.endsWith(".json") }

        return if (files.isNullOrEmpty()) {
            ""
        } else {
            files.first().absolutePath
        }
    }

    /**
     * Returns the largest id among JSON files, or 0 when there are none or the directory cannot be
     * created.
     */
    fun lastId(): Int {
        val dir = createPathForSaveImg() ?: return 0
        var lastIndex = 0
        dir.listFiles { file -> file.name.endsWith(".json") }?.forEach {
            val curIndex = it.name.split(".").first().toInt()
            if (curIndex > lastIndex) {
                lastIndex = curIndex
            }
        }
        return lastIndex
    }

    /**
     * Example: id 3, pitch 12.6, roll -4.2, exifOrientation 6, orientation 90, time 12345 gives
     * "3_13_-4_6_90_12345.jpg"; removeUnmatchedFiles reads the id back as the first segment and
     * the time as the last one.
     */
    private fun getFileName(meta: PhotoMetadata): String {
        return "${meta.id}_" +
            "${meta.pitch.roundToInt()}_" +
            "${meta.roll.roundToInt()}_" +
            "${meta.exifOrientation}_" +
            "${meta.orientation}_" +
            "${meta.time}.jpg"
    }

    /**
     * Overwrites id.json with the serialized metadata; write errors are logged and rethrown so
     * saveImageData can report them.
     */
    private fun saveJson(meta: PhotoMetadata) {
        val dir = createPathForSaveImg() ?: return
        val fullJsonFileName = getJsonFileName(dir, meta)
        val fo = File(fullJsonFileName)
        val bytes = meta.toJson().toByteArray()

        try {
            val fos = FileOutputStream(fo)
            fos.write(bytes)
            fos.close()
        } catch (e: Exception) {
            Log.d(logTag, "File $fullJsonFileName not saved: ${e.message}")
            throw e
        }

    }

    private fun getJsonFileName(fullPath: File, meta: PhotoMetadata): String {
        return fullPath.path + File.separator + "${meta.id}.json"
    }

    private fun getImageFileName(fullPath: File, meta: PhotoMetadata): String {
        return fullPath.path + File.separator + getFileName(meta)
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns the digest as Base64 without line
     * breaks; on any failure it encodes an empty byte array instead of throwing.
     */
    private fun getMd5(filePath: String): String {
        var hash: ByteArray

        try {
            val fis = FileInputStream(filePath)
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(1024)
            var bytesRead: Int

            do {
                bytesRead = fis.read(buffer)
                if (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead)
                }
            } while (bytesRead != -1)
            fis.close()

            hash = digest.digest()
        } catch (e: Throwable) {
            e.printStackTrace()
            hash = byteArrayOf()
        }

        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * The result is the key registered in PreferenceManager, so saving, removal and validation
     * must all build it from the same file hash and time.
     */
    private fun combineMd5(firstHash: String, timestamp: Int): String {
        // Преобразуем Base64-строку хеша и timestamp в массив байтов
        val combinedString = firstHash + timestamp.toString()
        val combinedBytes = combinedString.toByteArray()

        // Вычисляем MD5 хеш объединенных данных
        val md = MessageDigest.getInstance("MD5")
        val md5Bytes = md.digest(combinedBytes)

        // Возвращаем в виде Base64-строки
        return Base64.encodeToString(md5Bytes, Base64.NO_WRAP)
    }

    /**
     * Chooses between re-encoding and a pass-through that only strips EXIF; re-encoding happens
     * when the pixel count is out of range or the data is larger than expected for that
     * resolution.
     */
    private fun compress(data: ByteArray, imgWidth: Float, imgHeight: Float): ByteArray {
        var upscale = false
        var recompressed = imgWidth * imgHeight > limitMaxPictureResolutionMp || imgWidth * imgHeight < SmartMerchCameraActivity.limitMinPictureResolutionMp

        if (!recompressed) {
            // Byte budget of 0.55 MiB per megapixel; for 4000x3000 (12,000,000 px) it is about
            // 6,920,601 bytes, and a larger file is re-encoded at the same dimensions.
            val threshold: Int = (imgWidth * imgHeight / 1000000 * 0.55f * 1024 * 1024).toInt()
            // Files larger than expected for their resolution are re-encoded at the same size
            if (data.size > threshold) {
                recompressed = true
            }
        } else if (imgWidth * imgHeight < SmartMerchCameraActivity.limitMinPictureResolutionMp) {
            // upscale is passed as the filter flag of createScaledBitmap, so bilinear filtering is
            // used only when enlarging.
            upscale = true
        }

        val aspect = imgWidth / imgHeight
        val maxPictureResolutionMp = limitMaxPictureResolutionMp.toFloat()
        val minPictureResolutionMp = SmartMerchCameraActivity.limitMinPictureResolutionMp.toFloat()

        val width: Float
        val height: Float
        if (imgWidth * imgHeight > limitMaxPictureResolutionMp.toFloat()) {
            // Keeps the aspect ratio while making width times height about equal to the limit; for
            // 6000x4000 it gives about 4898x3265.
            width = sqrt(maxPictureResolutionMp * aspect)
            height = sqrt(maxPictureResolutionMp * (imgHeight / imgWidth))
        } else if (imgWidth * imgHeight < minPictureResolutionMp) {
            // Both sides are multiplied by the square root of the area ratio, so an image with a
            // quarter of the minimum pixel count gets doubled on each side.
            val ratio = sqrt(minPictureResolutionMp / (imgWidth * imgHeight))
            width = imgWidth * ratio
            height = imgHeight * ratio
        } else {
            width = imgWidth
            height = imgHeight
        }

        return if (recompressed) {
            val image = byteArrayToBitmap(data)
            val resized = Bitmap.createScaledBitmap(image, width.toInt(), height.toInt(), upscale)
            bitmapToByteArray(resized)
        } else {
            val outCompressedData = ByteArrayOutputStream()
            // The unchanged JPEG bytes are copied with their EXIF block removed.
            ExifRewriter().removeExifMetadata(data, outCompressedData)
            outCompressedData.toByteArray()
        }
    }

    /**
     * Same pixel-range rule as the byte-array version, but a bitmap inside the range is always
     * re-encoded and never checked against a size threshold.
     */
    private fun compress(bitmap: Bitmap): ByteArray {
        val aspect = bitmap.width.toFloat() / bitmap.height.toFloat()

        val resultBitmap = when {
            bitmap.width.toFloat() * bitmap.height > limitMaxPictureResolutionMp.toFloat() -> {
                // Scale down
                val newWidth = sqrt(limitMaxPictureResolutionMp.toFloat() * aspect).toInt()
                val newHeight = sqrt(limitMaxPictureResolutionMp.toFloat() * (1/aspect)).toInt()
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
            }

            bitmap.width.toFloat() * bitmap.height < SmartMerchCameraActivity.limitMinPictureResolutionMp.toFloat() -> {
                // Scale up
                val scaleFactor = SmartMerchCameraActivity.limitMinPictureResolutionMp.toDouble() / (bitmap.width.toFloat() * bitmap.height)
                val newWidth = (bitmap.width * Math.sqrt(scaleFactor)).toInt()
                val newHeight = (bitmap.height * Math.sqrt(scaleFactor)).toInt()
                Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
            }

            else -> {
                // No scaling needed
                return bitmapToByteArray(bitmap)
            }
        }

        val compressed = bitmapToByteArray(resultBitmap)
        // Only the scaled copy is recycled; the caller's bitmap is left alone.
        resultBitmap.recycle()
        return compressed
    }

    fun byteArrayToBitmap(data: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    /**
     * Every re-encode in this class goes through here as JPEG at quality 80.
     */
    private fun bitmapToByteArray(data: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        val quality = 80
        data.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    // return file path or empty string
    fun saveImage(data: ByteArray, meta: PhotoMetadata, imgWidth: Float, imgHeight: Float): String {
        removeFileById(meta.id)
        val compressed = try {
            compress(data, imgWidth, imgHeight)
        } catch (e: Exception) {
            Log.d(logTag, "Data not compressed: ${e.message}")
            val builder = AlertDialog.Builder(context)

            builder.setTitle(R.string.smCompressionErrorTitle)
                .setMessage(context.resources.getString(R.string.smCompressionErrorMessage, e.message))
                .setPositiveButton(R.string.smYes) { _, _ -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()

            return ""
        }

        return saveImageData(compressed, meta)
    }

    // return file path or empty string
    fun saveImage(bitmap: Bitmap, meta: PhotoMetadata): String {
        removeFileById(meta.id)
        val compressed = try {
            compress(bitmap)
        } catch (e: Exception) {
            Log.d(logTag, "Data not compressed: ${e.message}")
            val builder = AlertDialog.Builder(context)

            builder.setTitle(R.string.smCompressionErrorTitle)
                .setMessage(context.resources.getString(R.string.smCompressionErrorMessage, e.message))
                .setPositiveButton(R.string.smYes) { _, _ -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
            return ""
        }

        return saveImageData(compressed, meta)
    }

    /**
     * Steps run in this order: free-space check, JPEG write, MD5 of the written file, preference
     * registration, then the JSON. The JSON comes last, so getIds only sees photos whose image
     * write and hashing succeeded.
     */
    private fun saveImageData(compressedData: ByteArray, meta: PhotoMetadata): String {
        val dir = createPathForSaveImg() ?: return ""

        val stat = StatFs(dir.path)
        // Free bytes on the volume are block size times available blocks, compared with the
        // encoded size.
        val size = stat.blockSizeLong * stat.availableBlocksLong
        if (size < compressedData.size) {
            val builder = AlertDialog.Builder(context)

            builder.setTitle(R.string.smSpaceErrorTitle)
                .setMessage(R.string.smSpaceErrorMessage)
                .setPositiveButton(R.string.smYes) { _, _ -> }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()

            return ""
        }

        // Checked before the new file is written, so it is true only for the first photo in an
        // empty directory.
        if (isFileDirEmpty()) {
            firstImageOrientation = meta.exifOrientation
        }

        val fullFileName = getImageFileName(dir, meta)
        val fo = File(fullFileName)

        try {
            val fos = FileOutputStream(fo)
            fos.write(compressedData)
            fos.close()
        } catch (e: Exception) {
            Log.d(logTag, "File $fullFileName not saved: ${e.message}")
            errorDialog.showErrorDialog("Photo not saved", "File $fullFileName not saved: ${e.message}", e.stackTraceToString())
            return ""
        }

        return try {
            // The hash is taken from the file as stored, so later checks in removeUnmatchedFiles
            // compare like with like.
            meta.md5Hash = getMd5(fullFileName)
            PreferenceManager.addStringToList(context, combineMd5(meta.md5Hash, meta.time))
            saveJson(meta)
            fo.absolutePath
        } catch (e: Exception) {
            Log.d(logTag, "Attributes not saved: ${e.message}")
            errorDialog.showErrorDialog("Attributes not saved", "Attributes not saved: ${e.message}", e.stackTraceToString())
            ""
        }
    }

    private fun isFileDirEmpty(): Boolean {
        val dir = createPathForSaveImg() ?: return true
        val list = dir.list()
        return list == null || list.isEmpty()
    }

    /**
     * Builds pathToSave/project/guid/images and creates it if missing; it returns null only when
     * mkdirs fails, and callers then treat the gallery as empty.
     */
    private fun createPathForSaveImg(): File? {
        val fullFileName = File(pathToSave.path + File.separator + "$project" + File.separator + "$guid" + File.separator + "images" + File.separator)

        if (!fullFileName.exists()) {
            if (!fullFileName.mkdirs()) {
                Log.d(logTag, "Can't create directory to save image.")
                Log.d(logTag, "Directory: ${fullFileName.absolutePath}")
                return null
            }
        }

        return fullFileName
    }

    /**
     * Same as createPathForSaveImg, but stops at the guid folder.
     */
    fun createPathForSave(): File? {
        val fullFileName = File(pathToSave.path + File.separator + "$project" + File.separator + "$guid" + File.separator)

        if (!fullFileName.exists()) {
            if (!fullFileName.mkdirs()) {
                Log.d(logTag, "Can't create directory to save image.")
                Log.d(logTag, "Directory: ${fullFileName.absolutePath}")
                return null
            }
        }

        return fullFileName
    }

    /**
     * Deletes both the id's JPEG and its JSON; after each successful delete it tries to read the
     * metadata again to rebuild the preference key and remove it.
     */
    fun removeFileById(id: Int) {
        val dir = createPathForSaveImg() ?: return

        dir.listFiles {file -> file.name.startsWith("${id}_") || file.name.startsWith("${id}.") }?.forEach {
            if (!it.delete()) {
                Log.d(logTag, "File ${it.name} can't be deleted")
            } else {
                getMetadataById(id)?.let { meta ->
                    PreferenceManager.removeStringFromList(context, combineMd5(meta.md5Hash, meta.time))
                }
            }
        }

        if (isFileDirEmpty()) {
            firstImageOrientation = 0
        }
    }

    /**
     * Deletes the whole images folder and clears all PreferenceManager entries, not only this
     * gallery's.
     */
    fun removeFiles() {
        val dir = createPathForSaveImg() ?: return
        dir.deleteRecursively()
        PreferenceManager.clearAllPreferences(context)

        firstImageOrientation = 0
    }

    /**
     * Runs in two passes over one snapshot of the directory. The first pass marks an id valid only
     * if its JPEG name parses, its JSON exists, and the stored MD5 and time equal the recomputed
     * hash and the time in the file name. The second pass deletes every other file and removes
     * valid ids whose combined hash is not in the stored set.
     */
    fun removeUnmatchedFiles() {
        val imagesDir = createPathForSaveImg() ?: return
        val validIds = mutableMapOf<Int, String>()
        val storedHashes = PreferenceManager.getStringSet(context)

        val files = imagesDir.listFiles()
        if (files.isNullOrEmpty()) {
            return
        }

        files.forEach { file ->
            val fileName = file.name
            if (fileName.endsWith(".jpg")) {
                // The id is the text before the first underscore and the timestamp is the text
                // after the last one, matching the layout from getFileName.
                val id = fileName.substringBefore("_").toIntOrNull()
                val timestamp = file.nameWithoutExtension.substringAfterLast("_").toIntOrNull()

                if (id != null && timestamp != null) {
                    try {
                        val jpgMeta = getMetadataById(id)
                        val filePath = file.path
                        val md5 = getMd5(filePath)

                        if (jpgMeta != null && jpgMeta.md5Hash == md5 && jpgMeta.time == timestamp) {
                            validIds[id] = combineMd5(md5, timestamp)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    Log.d(logTag, "Invalid ID or time for file: ${file.name}")
                }
            }
        }

        files.forEach { file ->
            val fileName = file.name
            // Files that are neither .jpg nor .json, or belong to an id not marked valid, get a
            // null id and are deleted on their own.
            val id: Int? = when {
                fileName.endsWith(".jpg", ignoreCase = true) -> {
                    val fileId = fileName.substringBefore("_").toIntOrNull()
                    fileId?.takeIf { validIds.containsKey(it) }
                }
                fileName.endsWith(".json", ignoreCase = true) -> {
                    val jsonId = fileName.removeSuffix(".json").toIntOrNull()
                    jsonId?.takeIf { validIds.containsKey(it) }
                }
                else -> null
            }

            if (id == null) {
                file.delete()
            } else {
                val validHash = validIds[id]
                // A photo whose contents check out but whose key is missing from preferences is
                // still removed, together with its JSON.
                if (validHash == null || !storedHashes.contains(validHash)) {
                    removeFileById(id)
                }
            }
        }

        // The directory is listed again because deletions above may have emptied it.
        if (imagesDir.listFiles().isNullOrEmpty()) {
            PreferenceManager.clearAllPreferences(context)
            firstImageOrientation = 0
        }
    }

    /**
     * Does nothing when the id has no readable metadata; otherwise it rewrites the JSON with the
     * new crop array.
     */
    fun setCropData(id: Int, cropData: FloatArray) {
        val meta = getMetadataById(id) ?: return
        meta.crop = cropData

        saveJson(meta)
    }

    fun getCropDataById(id: Int): FloatArray? = getMetadataById(id)?.crop

    /**
     * When no JSON exists the path is empty, so opening it fails and null is returned. The buffer
     * is sized by available() and filled with a single read before decoding as UTF-8.
     */
    private fun getMetadataById(id: Int): PhotoMetadata? {
        val fileName = getJsonFileNameById(id)
        val jsonString = try {
            val fis = FileInputStream(fileName)
            val buffer = ByteArray(fis.available())
            fis.read(buffer)
            fis.close()
            buffer.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.d(logTag, "File $fileName not readed: ${e.message}")
            return null
        }

        val meta = PhotoMetadata(id)
        meta.fromJson(jsonString)
        return meta
    }
}
