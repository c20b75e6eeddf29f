package com.seltabex.smartmerchcameracore

import com.seltabex.smartmerchcameracore.parameter.Resolution
import org.json.JSONArray
import org.json.JSONObject

/** Metadata of one camera photo, kept as "<id>.json" beside the image. */
class PhotoMetadata(var id: Int) {
    var pitch: Float = 0f
    var roll: Float = 0f
    var exifOrientation: Int = 0
    var orientation: Int = 0
    /** Capture time, seconds. */
    var time: Int = 0
    var md5Hash: String = ""
    var crop: FloatArray? = null
    var resolution: Resolution? = null

    fun toJson(): String {
        val json = JSONObject()
            .put("id", id)
            .put("pitch", pitch.toDouble())
            .put("roll", roll.toDouble())
            .put("exifOrientation", exifOrientation)
            .put("orientation", orientation)
            .put("time", time)
            .put("md5Hash", md5Hash)
        crop?.let { c -> json.put("crop", JSONArray(c.map { it.toDouble() })) }
        resolution?.let { json.put("resolution", JSONObject().put("width", it.width).put("height", it.height)) }
        return json.toString()
    }

    /** Fills this from json; missing keys keep their values. */
    fun fromJson(json: String) {
        val obj = JSONObject(json)
        id = obj.optInt("id", id)
        pitch = obj.optDouble("pitch", pitch.toDouble()).toFloat()
        roll = obj.optDouble("roll", roll.toDouble()).toFloat()
        exifOrientation = obj.optInt("exifOrientation", exifOrientation)
        orientation = obj.optInt("orientation", orientation)
        time = obj.optInt("time", time)
        md5Hash = obj.optString("md5Hash", md5Hash)
        obj.optJSONArray("crop")?.let { a -> crop = FloatArray(a.length()) { a.getDouble(it).toFloat() } }
        obj.optJSONObject("resolution")?.let { resolution = Resolution(it.getInt("width"), it.getInt("height")) }
    }
}
