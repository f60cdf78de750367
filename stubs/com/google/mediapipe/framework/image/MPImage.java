// Stand-in for MediaPipe tasks-vision, which no registry serves: only the members CameraIA calls.
package com.google.mediapipe.framework.image;

/** An image handed to a recogniser. */
public class MPImage {
    final android.graphics.Bitmap bitmap;

    MPImage(android.graphics.Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
