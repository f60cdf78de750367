// Stand-in for MediaPipe tasks-vision, which no registry serves: only the members CameraIA calls.
package com.google.mediapipe.tasks.vision.gesturerecognizer;

import com.google.mediapipe.tasks.components.containers.Category;
import java.util.List;

/** The gestures seen in one frame: one list of categories per hand. */
public class GestureRecognizerResult {
    private final List<List<Category>> gestures;

    GestureRecognizerResult(List<List<Category>> gestures) {
        this.gestures = gestures;
    }

    public List<List<Category>> gestures() {
        return gestures;
    }
}
