package com.seltabex.smartmerchcameracore

/** The camera screen's limits; only its minimum picture size is used here. */
class SmartMerchCameraActivity {
    companion object {
        /** Pictures with fewer pixels than this are upscaled (GalleryManager). */
        const val limitMinPictureResolutionMp = 2000000
    }
}
