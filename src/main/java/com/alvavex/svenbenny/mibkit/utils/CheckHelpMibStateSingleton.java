/*
 * One shared holder of the help issue's state; setState only stores it, and nothing here reads it
 * back.
 */
package com.alvavex.svenbenny.mibkit.utils;

/**
 * Holds the state of the help issue; it is set to 1 before help is opened.
 */
public class CheckHelpMibStateSingleton {

    private static final CheckHelpMibStateSingleton INSTANCE = new CheckHelpMibStateSingleton();

    private int state;

    public static CheckHelpMibStateSingleton Instance() {
        return INSTANCE;
    }

    public void setState(int state) {
        this.state = state;
    }
}
