// Stand-in for MediaPipe tasks-vision, which no registry serves: only the members CameraIA calls.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    private BaseOptions() {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setModelAssetPath(String path) {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
