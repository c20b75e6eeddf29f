/*
 * Stores a small record about an image, as encrypted text, in the image's EXIF user-comment tag.
 * saveExifComment turns an ExifObject into JSON with Gson, encrypts it and writes it through
 * ExifInterface. decrypt reverses encrypt by Base64-decoding and deciphering. Both use the one
 * fixed key that generateKey builds from keyValue, so only code holding the same bytes can read
 * the text.
 */
package com.teltaren.client.util

import android.util.Base64
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.File
import java.io.IOException
import java.security.Key

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class ExifUtil {
    private val ALGORITHM = "AES"
    private val keyValue = byteArrayOf(
        'K'.toByte(), 'E'.toByte(), 'Y'.toByte(),
        '_'.toByte(), 'P'.toByte(), 'L'.toByte(), 'A'.toByte(), 'C'.toByte(),
        'E'.toByte(), 'H'.toByte(), 'O'.toByte(), 'L'.toByte(), 'D'.toByte(),
        'E'.toByte(), 'R'.toByte(), '!'.toByte()
    )

    /**
     * Returns false when the file does not exist or when reading or saving the EXIF data throws an
     * IOException. Exceptions of any other type thrown by encrypt are not caught here and reach
     * the caller.
     */
    fun saveExifComment(filename: String, exifObject: ExifUtil.ExifObject): Boolean {
        val myLog = "myLogs"
        Log.d(myLog, "saveExifComment")
        val file = File(filename)
        if (!file.exists()) {
            return false
        }
        try {
            val exif = ExifInterface(filename)
            var jsonString = Gson().toJson(exifObject)
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, encrypt(jsonString))
            // setAttribute only changes the in-memory copy; nothing reaches the file until
            // saveAttributes runs.
            exif.saveAttributes()

            jsonString = Gson().toJson(exifObject)
            Log.d(myLog, "DECRYPT_" + decrypt(encrypt(jsonString)))
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun createExifObject(pid: Int, fid: Int, dateTime: String, source: String, fIndex: Int): ExifUtil.ExifObject {
        return ExifUtil.ExifObject(pid, fid, dateTime, source, fIndex)
    }

    @Throws(Exception::class)
    fun encrypt(valueToEnc: String) :String {
        var edValue: String
        val key = generateKey()
        val c = Cipher.getInstance(ALGORITHM)
        c.init(Cipher.ENCRYPT_MODE, key)
        val encValue = c.doFinal(valueToEnc.toByteArray())
        // Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag.
        edValue = Base64.encodeToString(encValue, Base64.DEFAULT)
        return edValue
    }

    @Throws(Exception::class)
    fun decrypt(encryptedValue: String): String {
        val key = generateKey()
        val c = Cipher.getInstance(ALGORITHM)
        c.init(Cipher.DECRYPT_MODE, key)
        val decordedValue = Base64.decode(encryptedValue, Base64.DEFAULT)
        val decValue = c.doFinal(decordedValue)
        // Kotlin's String(ByteArray) and encrypt's toByteArray both default to UTF-8, so non-ASCII
        // text round-trips unchanged.
        return String(decValue)
    }

    private fun generateKey(): Key {
        return SecretKeySpec(keyValue, ALGORITHM)
    }

    /**
     * SerializedName fixes the JSON keys, so renaming a property does not change what
     * saveExifComment writes.
     */
    data class ExifObject(
        @SerializedName("project_id")
        val project_id: Int,
        @SerializedName("form_id")
        val form_id: Int,
        @SerializedName("dateTime")
        val dateTime: String,
        @SerializedName("source")
        val source: String,
        @SerializedName("fIndex")
        val fIndex: Int
    )
}
