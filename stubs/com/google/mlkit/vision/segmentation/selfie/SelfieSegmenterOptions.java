// Stand-in for ML Kit's SelfieSegmenterOptions: the detector mode and the executor to run on.
package com.google.mlkit.vision.segmentation.selfie;

import java.util.concurrent.Executor;

public class SelfieSegmenterOptions {

    /**
     * Stored but never read, so every detector mode gives the same mask here, unlike ML Kit's
     * stream mode.
     */
    private final int detectorMode;
    private final Executor executor;

    private SelfieSegmenterOptions(int detectorMode, Executor executor) {
        this.detectorMode = detectorMode;
        this.executor = executor;
    }

    /** The executor segmentation runs on; null when none was set. */
    public Executor getExecutor() {
        return executor;
    }

    public static class Builder {

        private int detectorMode;
        private Executor executor;

        public Builder setDetectorMode(int detectorMode) {
            this.detectorMode = detectorMode;
            return this;
        }

        public Builder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions(detectorMode, executor);
        }
    }
}
