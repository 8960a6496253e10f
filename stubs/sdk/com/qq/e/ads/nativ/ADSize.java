// Stand-in for the GDT ad SDK's ADSize (com.qq.e.ads.nativ).
package com.qq.e.ads.nativ;

public class ADSize {
    private final int width;
    private final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
