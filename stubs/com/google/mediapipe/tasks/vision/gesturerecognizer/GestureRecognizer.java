// Stand-in for MediaPipe tasks-vision, which no registry serves: only the members CameraIA calls.
// This recogniser sees no gesture in any frame: each result has an empty gestures list.
package com.google.mediapipe.tasks.vision.gesturerecognizer;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;

public class GestureRecognizer {
    private final GestureRecognizerOptions options;
    private boolean closed;

    private GestureRecognizer(GestureRecognizerOptions options) {
        this.options = options;
    }

    public static GestureRecognizer createFromOptions(Context context, GestureRecognizerOptions options) {
        return new GestureRecognizer(options);
    }

    /** Delivers the frame's result to the listener (LIVE_STREAM mode). */
    public void recognizeAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("GestureRecognizer is closed");
        if (options.listener != null) {
            options.listener.run(new GestureRecognizerResult(Collections.emptyList()), image);
        }
    }

    /** Frees the recogniser; it takes no more frames. */
    public void close() {
        closed = true;
    }

    public interface ResultListener {
        void run(GestureRecognizerResult result, MPImage image);
    }

    public static class GestureRecognizerOptions {
        private final ResultListener listener;

        private GestureRecognizerOptions(ResultListener listener) {
            this.listener = listener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private ResultListener listener;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setResultListener(ResultListener listener) {
                this.listener = listener;
                return this;
            }

            public GestureRecognizerOptions build() {
                return new GestureRecognizerOptions(listener);
            }
        }
    }
}
