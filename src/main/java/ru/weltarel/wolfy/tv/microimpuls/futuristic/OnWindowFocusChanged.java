package ru.weltarel.wolfy.tv.microimpuls.futuristic;

/**
 * The main screen's window gained or lost focus.
 */
public class OnWindowFocusChanged {
    /**
     * True when the window gained focus, false when it lost it.
     */
    private final boolean hasFocus;

    public OnWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }
}
