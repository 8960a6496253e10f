/*
 * Singleton variant of ArsIFlyHelper that reports engine type 2 and passes shorter silence
 * settings to the engine: 5000 at the start of speech and 2000 at the end, where the base class
 * uses 10000 for both.
 */
package com.pririto.trans.speech;

public class ArsHelper extends ArsIFlyHelper {
    private static volatile ArsHelper instance;

    private ArsHelper() {
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is ever created.
     */
    public static ArsHelper getInstance() {
        if (instance == null) {
            synchronized (ArsHelper.class) {
                if (instance == null) {
                    instance = new ArsHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public int engineType() {
        return 2;
    }

    @Override
    protected int getVadBos() {
        return 5000;
    }

    @Override
    protected int getVadEos() {
        return 2000;
    }
}
