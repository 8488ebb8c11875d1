/*
 * Carries one audio command string that the issue's playback acts on.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Controls the audio of the issue being read, e.g. mAction "stop" when it is deleted.
 */
public class AudioPlaylistEvent {
    public String mAction;
}
