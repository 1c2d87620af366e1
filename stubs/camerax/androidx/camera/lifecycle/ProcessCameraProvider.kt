// Stand-in for androidx.camera.lifecycle (see ../core/Core.kt).
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.StandInCamera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val cameras: CameraManager?) {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val facing = if (selector.lensFacing == CameraSelector.LENS_FACING_FRONT) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        val found = cameras?.cameraIdList.orEmpty().any {
            cameras?.getCameraCharacteristics(it)?.get(CameraCharacteristics.LENS_FACING) == facing
        }
        require(found) { "No available camera can be found" }
        bound += useCases
        useCases.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            StandInCamera.analyses += analysis
            StandInCamera.picture?.let(analysis::deliver)
        }
        return object : Camera {}
    }

    fun unbindAll() {
        StandInCamera.analyses.removeAll(bound.toSet())
        bound.clear()
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply {
                set(ProcessCameraProvider(context.getSystemService(CameraManager::class.java)))
            }
    }
}
