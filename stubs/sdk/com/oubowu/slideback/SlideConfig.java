// Stand-in for the swipe-back library's SlideConfig (com.oubowu.slideback), written from the app's callers.
package com.oubowu.slideback;

/**
 * Settings of one swipe-back attachment, built with {@link Builder}.
 */
public class SlideConfig {
    private final boolean rotateScreen;
    private final boolean edgeOnly;
    private final boolean lock;
    private final float edgePercent;
    private final float slideOutPercent;

    private SlideConfig(Builder builder) {
        rotateScreen = builder.rotateScreen;
        edgeOnly = builder.edgeOnly;
        lock = builder.lock;
        edgePercent = builder.edgePercent;
        slideOutPercent = builder.slideOutPercent;
    }

    public boolean isRotateScreen() {
        return rotateScreen;
    }

    /**
     * true: only a touch that starts within {@link #getEdgePercent()} of the width from the left edge drags.
     */
    public boolean isEdgeOnly() {
        return edgeOnly;
    }

    public boolean isLock() {
        return lock;
    }

    public float getEdgePercent() {
        return edgePercent;
    }

    /**
     * Share of the width past which a released drag finishes the activity.
     */
    public float getSlideOutPercent() {
        return slideOutPercent;
    }

    public static class Builder {
        private boolean rotateScreen;
        private boolean edgeOnly = true;
        private boolean lock;
        private float edgePercent = 0.1f;
        private float slideOutPercent = 0.4f;

        public Builder rotateScreen(boolean rotateScreen) {
            this.rotateScreen = rotateScreen;
            return this;
        }

        public Builder edgeOnly(boolean edgeOnly) {
            this.edgeOnly = edgeOnly;
            return this;
        }

        public Builder lock(boolean lock) {
            this.lock = lock;
            return this;
        }

        public Builder edgePercent(float edgePercent) {
            this.edgePercent = edgePercent;
            return this;
        }

        public Builder slideOutPercent(float slideOutPercent) {
            this.slideOutPercent = slideOutPercent;
            return this;
        }

        public SlideConfig create() {
            return new SlideConfig(this);
        }
    }
}
