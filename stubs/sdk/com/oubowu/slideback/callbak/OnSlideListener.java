// Stand-in for the swipe-back library's slide listener (com.oubowu.slideback.callbak).
package com.oubowu.slideback.callbak;

public interface OnSlideListener {
    /**
     * @param percent how far the content is dragged, 0..1 of the width
     */
    void onSlide(float percent);
}
