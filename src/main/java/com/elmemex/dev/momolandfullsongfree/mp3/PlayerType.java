package com.elmemex.dev.momolandfullsongfree.mp3;

/** How the app plays its tracks. */
public enum PlayerType {
    STREAM
}
