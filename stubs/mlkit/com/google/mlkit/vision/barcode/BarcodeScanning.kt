// Stand-in for com.google.mlkit:barcode-scanning, which needs Google Play services. It reads QR
// codes with ZXing (com.google.zxing:core) from the frame's luminance plane.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class Barcode(val rawValue: String?)

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> = Task.of {
        val source = PlanarYUVLuminanceSource(image.luminance, image.rowStride, image.height, 0, 0, image.width, image.height, false)
        try {
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
            listOf(Barcode(result.text))
        } catch (_: NotFoundException) {
            emptyList()
        }
    }
}

object BarcodeScanning {
    fun getClient() = BarcodeScanner()
}
