// Stand-in for ML Kit's InputImage (see ../barcode/BarcodeScanning.kt): the luminance plane of a
// camera frame.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val luminance: ByteArray, val rowStride: Int, val width: Int, val height: Int, val rotationDegrees: Int) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            return InputImage(bytes, plane.rowStride, image.width, image.height, rotationDegrees)
        }
    }
}
