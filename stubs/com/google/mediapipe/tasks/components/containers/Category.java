// Stand-in for MediaPipe tasks-vision, which no registry serves: only the members CameraIA calls.
package com.google.mediapipe.tasks.components.containers;

/** A recognised category, e.g. a gesture name. */
public class Category {
    private final String categoryName;

    public Category(String categoryName) {
        this.categoryName = categoryName;
    }

    public String categoryName() {
        return categoryName;
    }
}
