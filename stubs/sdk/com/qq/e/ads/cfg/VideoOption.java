// Stand-in for the GDT ad SDK's VideoOption (com.qq.e.ads.cfg).
package com.qq.e.ads.cfg;

public class VideoOption {
    private final int autoPlayPolicy;
    private final boolean autoPlayMuted;

    private VideoOption(Builder builder) {
        autoPlayPolicy = builder.autoPlayPolicy;
        autoPlayMuted = builder.autoPlayMuted;
    }

    public static class Builder {
        private int autoPlayPolicy;
        private boolean autoPlayMuted = true;

        public Builder setAutoPlayPolicy(int policy) {
            autoPlayPolicy = policy;
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            autoPlayMuted = muted;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
