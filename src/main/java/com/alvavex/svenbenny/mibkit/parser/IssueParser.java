/*
 * Turns the issue.xml in an issue directory into an MIBIssue by walking the DOM from the root
 * down: issue attributes, then page, overlay and vertical children, then each vertical's text,
 * slides and blocks, then each block's items. Attribute values reach model fields through fill,
 * which matches attribute names to public field names by reflection; after each fill, zero sizes
 * are replaced by sizes from the level above. An unreadable file or a bad value ends the parse
 * with an IOException.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.graphics.Color;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a reader issue's issue.xml into the model (schema: docs/issue-layout.md). An attribute
 * sets the model field of its name; a number field left 0 takes its default.
 */
public final class IssueParser {

    /**
     * The file name looked for directly inside the issue directory.
     */
    public static final String ISSUE_FILE = "issue.xml";

    private IssueParser() {
    }

    /**
     * @param issuePath the issue directory, holding issue.xml and verticals/
     */
    public static MIBIssue parse(String issuePath) throws IOException {
        Element root;
        // Any failure to open or parse the XML, including a missing file, becomes one IOException
        // that names the file and keeps the cause.
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(issuePath, ISSUE_FILE)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot read " + issuePath + "/" + ISSUE_FILE, e);
        }
        MIBIssue issue = fill(new MIBIssue(), root);
        // The directory path becomes the issue's path, rootPath and issueId, overriding any such
        // attribute in issue.xml.
        issue.path = issue.rootPath = issue.issueId = issuePath;
        // Page size falls back to the issue size; e.g. width 768 with no pageWidth gives pageWidth
        // 768.
        issue.pageWidth = issue.pageWidth == 0 ? issue.width : issue.pageWidth;
        issue.pageHeight = issue.pageHeight == 0 ? issue.height : issue.pageHeight;
        for (Element e : children(root, "page")) {
            issue.pages.add(fill(new MIBIssue.Page(), e));
        }
        for (Element e : children(root, "overlay")) {
            issue.overlays.add(fill(new MIBIssue.Overlay(), e));
        }
        for (Element e : children(root, "vertical")) {
            VerticalListElement vertical = fill(new VerticalListElement(), e);
            // Example: a vertical element with key "v3" and no id gets id "v3".
            vertical.id = vertical.id == null ? vertical.key : vertical.id;
            for (Element t : children(e, "text")) {
                // With several text children the last one wins, trimmed.
                vertical.text = t.getTextContent().trim();
            }
            // This vertical's item files are resolved against this folder; it ends with a slash,
            // so file names can be appended directly.
            String folder = issuePath + "/verticals/" + vertical.key + "/";
            for (Element s : children(e, "slide")) {
                Slide slide = fill(new Slide(), s);
                // A slide without a height takes the issue height.
                slide.height = slide.height == 0 ? issue.height : slide.height;
                for (Element b : children(s, "block")) {
                    // Blocks receive the vertical's id, not its key.
                    slide.blocks.add(block(b, issue, vertical.id, folder));
                }
                vertical.slides.add(slide);
            }
            issue.verticals.add(vertical);
        }
        return issue;
    }

    private static Block block(Element e, MIBIssue issue, String verticalId, String folder) throws IOException {
        Block block = fill(new Block(), e);
        // Settings read the same attributes of the block element as the block itself; path is
        // always set to the vertical's folder, even when the element has a path attribute.
        fill(block.settings, e).path = folder;
        // Only width inherits from the issue; height has no fallback, and imageHeight and
        // displayHeight default to whatever height holds.
        block.width = block.width == 0 ? issue.width : block.width;
        // Order matters: imageWidth and displayWidth default to width only after width has its own
        // fallback, so with no widths at all on an issue 768 wide, all three become 768.
        block.imageWidth = block.imageWidth == 0 ? block.width : block.imageWidth;
        block.imageHeight = block.imageHeight == 0 ? block.height : block.imageHeight;
        block.displayWidth = block.displayWidth == 0 ? block.width : block.displayWidth;
        block.displayHeight = block.displayHeight == 0 ? block.height : block.displayHeight;
        // Falls back to the issue's page size, which parse has already defaulted.
        block.pageWidth = block.pageWidth == 0 ? issue.pageWidth : block.pageWidth;
        block.pageHeight = block.pageHeight == 0 ? issue.pageHeight : block.pageHeight;
        // Every child element is examined; tag names not listed below produce no item and are
        // skipped.
        for (Element i : children(e, null)) {
            AbstractBlockItem item = null;
            switch (i.getTagName()) {
                case "image":
                    item = new ImageBlock();
                    break;
                case "area":
                    ClickableAreaBlock area = fill(new ClickableAreaBlock(), i);
                    // type is passed as null when the attribute is absent, while trigger is passed
                    // straight from getAttribute.
                    area.type = ClickableAreaBlock.parseType(i.hasAttribute("type") ? i.getAttribute("type") : null);
                    area.trigger = ClickableAreaBlock.parseTrigger(i.getAttribute("trigger"));
                    // The area gets the context it uses later: the folder, the issue title and the
                    // issue and vertical ids.
                    area.basePath = folder;
                    area.issueTitle = issue.title;
                    area.issueId = issue.issueId;
                    area.verticalId = verticalId;
                    item = area;
                    break;
                case "sequence":
                    ImageSequenceBlock sequence = fill(new ImageSequenceBlock(), i);
                    // Frame names are separated by whitespace and each is joined to the folder;
                    // e.g. "f1.png f2.png" gives two full paths.
                    for (String frame : i.getAttribute("frames").trim().split("\\s+")) {
                        sequence.frames.add(folder + frame);
                    }
                    // path defaults to the first frame; a src attribute below replaces it.
                    sequence.path = sequence.frames.get(0);
                    item = sequence;
                    break;
                case "media":
                    item = fill(new MediaBlock(), i);
                    break;
                case "slideshow":
                    SlideShowBlock slideShow = fill(new SlideShowBlock(), i);
                    for (Element b : children(i, "block")) {
                        // Nested blocks go through this same method, so a slideshow can in turn
                        // hold slideshows.
                        slideShow.blocks.add(block(b, issue, verticalId, folder));
                    }
                    item = slideShow;
                    break;
                default:
            }
            if (item != null) {
                // A src attribute replaces any path set so far; without one, the path already set
                // is kept.
                item.path = i.hasAttribute("src") ? folder + i.getAttribute("src") : item.path;
                // uri is always overwritten, and is null when the element has no uri attribute.
                item.uri = uri(i, folder);
                block.items.add(item);
            }
        }
        return block;
    }

    /**
     * A link; one without a scheme (and not empty) names a file in the vertical's folder.
     */
    static Uri uri(Element e, String folder) {
        if (!e.hasAttribute("uri")) {
            return null;
        }
        Uri uri = Uri.parse(e.getAttribute("uri"));
        // Example: "video.mp4" has no scheme and becomes a file Uri in the folder, while a value
        // with a scheme such as http, or an empty value, is returned as parsed.
        return uri.getScheme() == null && !uri.toString().isEmpty() ? Uri.fromFile(new File(folder, uri.toString())) : uri;
    }

    /**
     * Sets each String, int, float and boolean field of target named by an attribute of e: ints
     * through NumberParser, and those named ...Color as "#RRGGBB" or "#AARRGGBB".
     */
    public static <T> T fill(T target, Element e) throws IOException {
        // getFields lists only public fields, inherited ones included, so an item's path can also
        // come from a path attribute; fields of other types, such as uri or lists, are left alone.
        for (Field field : target.getClass().getFields()) {
            // The value is both what the field is set to and what the error message quotes.
            String value = e.getAttribute(field.getName());
            Class<?> type = field.getType();
            try {
                if (!e.hasAttribute(field.getName())) {
                    continue;
                } else if (type == String.class) {
                    field.set(target, value);
                } else if (type == int.class) {
                    // A field whose name ends in Color goes through Color.parseColor, e.g.
                    // backgroundColor="#FF0000"; every other int goes through NumberParser.
                    field.setInt(target, field.getName().endsWith("Color") ? Color.parseColor(value) : NumberParser.parse(value));
                } else if (type == float.class) {
                    field.setFloat(target, Float.parseFloat(value));
                } else if (type == boolean.class) {
                    // Boolean.parseBoolean reads "true" in any letter case as true and anything
                    // else as false, so this branch never throws.
                    field.setBoolean(target, Boolean.parseBoolean(value));
                }
            } catch (IllegalAccessException | RuntimeException x) {
                // A bad value, such as zoomFactor="big", is reported with the field name, the
                // value and the element tag, and the whole parse fails.
                throw new IOException("Bad " + field.getName() + "=\"" + value + "\" in <" + e.getTagName() + ">", x);
            }
        }
        return target;
    }

    /** The child elements named tag, or all with tag null. */
    static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        // Only direct children are walked, not deeper descendants, and text and comment nodes are
        // skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Tag names are compared exactly, so case matters.
            if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
