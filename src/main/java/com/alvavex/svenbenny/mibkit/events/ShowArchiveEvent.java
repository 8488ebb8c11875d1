/*
 * Wraps one int that is fixed at construction and read through showButton(); only the value 1 asks
 * for the button.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the library to show its archive button (1) or to leave it as it is.
 */
public class ShowArchiveEvent {
    private final int showButton;

    public ShowArchiveEvent(int showButton) {
        this.showButton = showButton;
    }

    public int showButton() {
        return showButton;
    }
}
