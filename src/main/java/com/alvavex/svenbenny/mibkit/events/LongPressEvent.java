/*
 * Carries one flag; false means a press outside a PDF page image.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * A long press in the reader or the PDF viewer (isPdfImageLongPress for a PDF page image).
 */
public class LongPressEvent {
    public boolean isPdfImageLongPress;
}
