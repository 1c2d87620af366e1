// Stand-in for androidx.camera.view (see ../core/Core.kt): an empty frame that a Preview can name
// as its surface.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
