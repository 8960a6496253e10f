// Stand-in for the swipe-back library's OnSlideListenerAdapter (com.oubowu.slideback.callbak).
package com.oubowu.slideback.callbak;

public class OnSlideListenerAdapter implements OnSlideListener {
    @Override
    public void onSlide(float percent) {
    }
}
