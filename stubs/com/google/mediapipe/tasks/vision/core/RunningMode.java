// Stand-in for MediaPipe tasks-vision, which no registry serves: only the members CameraIA calls.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
