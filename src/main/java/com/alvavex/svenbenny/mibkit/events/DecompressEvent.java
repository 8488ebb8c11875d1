/*
 * Holds one progress report of an archive being unpacked: isStarted, isDone and result mark the
 * phase, and mProgress counts entries against mNumOfEntries.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted by the Decompressor for an archive: once started (with the number of entries), once per
 * entry unpacked (mProgress entries so far), and once done (with the result).
 */
public class DecompressEvent {
    /** The archive. */
    public String mMIBPath;
    /** The directory it is unpacked into. */
    public String mDecompressPath;
    public boolean isStarted;
    public boolean isDone;
    public boolean result;
    /**
     * Example: mProgress 5 with mNumOfEntries 20 means a quarter of the entries are unpacked.
     */
    public int mProgress;
    public int mNumOfEntries;

    /**
     * Leaves both paths null.
     */
    public DecompressEvent() {
    }

    public DecompressEvent(String mibPath, String decompressPath) {
        this.mMIBPath = mibPath;
        this.mDecompressPath = decompressPath;
    }
}
