package app.background

import android.os.Bundle
import com.google.android.exoplayer2.Bundleable
import com.google.android.exoplayer2.Format
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback

class BundleCreator : OnMapsSdkInitializedCallback, Bundleable.Creator<Format> {
    /**
     * Rebuilds a Format from a Bundle (ExoPlayer's own Format.CREATOR); any absent key falls back to
     * the matching field of the default Format.
     */
    override fun fromBundle(bundle: Bundle): Format = Format.CREATOR.fromBundle(bundle)

    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        // Nothing to do once the maps SDK is initialized
    }
}
