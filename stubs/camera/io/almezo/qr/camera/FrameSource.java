// Stand-in for the device camera's preview frames (no camera can be had here): each frame is the
// picture file named by the JVM system property almezo.camera.frame; unset or unreadable means
// no frame. Decoding the frames is the app's own code (io.almezo.qr, with zxing core).
package io.almezo.qr.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FrameSource {
    public static final String PROPERTY = "almezo.camera.frame";

    /** The frame the camera sees now, or null. */
    public static Bitmap nextFrame() {
        String path = System.getProperty(PROPERTY);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
