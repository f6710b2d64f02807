package net.elrivex.mysos.util;

/**
 * 画面表示状態: whether one of the app's screens is showing (BaseFragmentActivity sets it in
 * onResume and clears it in onPause). The flag is static, so every instance reads the same state.
 */
public class ActivityDspInf {

    private static volatile boolean displayed;

    public void set(boolean isDisplayed) {
        displayed = isDisplayed;
    }

    public boolean get() {
        return displayed;
    }
}
