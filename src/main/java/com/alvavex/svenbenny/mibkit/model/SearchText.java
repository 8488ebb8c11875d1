/*
 * Holds one search hit as three strings filled by MIBIssue.search; page is a decimal number in
 * text form.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * A search hit in an issue: the vertical's name, the text around the hit (HTML, the hit in bold)
 * and the vertical's number (1 for the first).
 */
public class SearchText {
    public String name;
    public String text;
    public String page;

    public SearchText(String name, String text, String page) {
        this.name = name;
        this.text = text;
        this.page = page;
    }
}
