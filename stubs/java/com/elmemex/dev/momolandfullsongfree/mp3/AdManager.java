package com.elmemex.dev.momolandfullsongfree.mp3;

/**
 * STAND-IN for the ad service the app was built with. It is not rebuilt: it shows no ads, loads
 * nothing and answers nothing; its calls only let the screens run.
 */
public final class AdManager {
    private static final AdManager instance = new AdManager();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    public static void resume() {
    }
}
