/*
 * Reads issues with IssueParser.parse from a directory and checks the model tree of issue,
 * verticals, slides, blocks and items. The first test uses the bundled issue folder: vertical
 * names, paths resolved under verticals/<key>/, slideshow and image sequence items, search and a
 * Parcel round trip of a block. The second writes a minimal issue.xml into a temporary folder to
 * check the defaults and number, colour and link handling.
 */
package com.alvavex.svenbenny.mibkit.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Parcel;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssueParserTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void standInIssueReadsIntoVerticalsSlidesBlocksAndItems() throws Exception {
        String dir = new File("stubs/backend/data/content/101").getPath();
        MIBIssue issue = IssueParser.parse(dir);

        assertEquals("Reader Sampler", issue.title);
        assertEquals(dir, issue.issueId);
        assertEquals(3, issue.verticals.size());
        assertEquals("v3", issue.verticals.get(2).id);
        // getVerticalName maps a page's verticalKey to the vertical's display name.
        assertEquals("Gallery", issue.getVerticalName(issue.pages.get(1).verticalKey));

        Block cover = issue.verticals.get(0).slides.get(0).blocks.get(0);
        assertEquals(2f, cover.zoomFactor, 0f);
        assertEquals(1024, cover.imageHeight);
        assertEquals(dir + "/verticals/v1/", cover.settings.path);
        // Item paths are resolved to files that exist inside the issue directory.
        assertTrue(cover.items.get(0).getFile().isFile());

        Block slides = issue.verticals.get(1).slides.get(0).blocks.get(0);
        SlideShowBlock slideShow = (SlideShowBlock) slides.items.get(0);
        assertTrue(slideShow.autoStart && slideShow.loop);
        assertEquals(dir + "/verticals/v2/s2.png", slideShow.blocks.get(1).items.get(0).path);
        ImageSequenceBlock sequence = (ImageSequenceBlock) issue.verticals.get(1).slides.get(1).blocks.get(0).items.get(0);
        // Sequence frames are absolute paths kept in document order.
        assertEquals(List.of(dir + "/verticals/v2/s1.png", dir + "/verticals/v2/s2.png"), sequence.frames);
        assertEquals(1, ((MediaBlock) issue.verticals.get(2).slides.get(0).blocks.get(0).items.get(1)).autoPlay);

        // Search ignores case: "EXTRAS" finds one hit on page "1", whose text marks the match as
        // <b>extras</b>.
        List<SearchText> hits = issue.search("EXTRAS");
        assertEquals(1, hits.size());
        assertEquals("1", hits.get(0).page);
        assertTrue(hits.get(0).text.contains("<b>extras</b>"));

        // The block dialog gets its block through a Parcel.
        Parcel parcel = Parcel.obtain();
        // Nested items, the slideshow's inner blocks, must survive the Parcel trip with their
        // paths.
        parcel.writeParcelable(slides, 0);
        parcel.setDataPosition(0);
        Block copy = parcel.readParcelable(Block.class.getClassLoader());
        assertEquals(256, copy.marginTop);
        assertEquals(slides.settings.path, copy.settings.path);
        assertEquals(dir + "/verticals/v2/s2.png", ((SlideShowBlock) copy.items.get(0)).blocks.get(1).items.get(0).path);
    }

    @Test
    public void defaultsNumbersColoursAndLinks() throws Exception {
        // The XML sets neither pagingEnabled nor scale, nor a slide height or block width, so
        // those values must come from defaults or from the issue element.
        Files.write(new File(temp.getRoot(), "issue.xml").toPath(), ("<issue width='600' height='800' pageWidth='300'>"
                + "<vertical key='k'><slide backgroundColor='#80FF0000'><block height='99.5' zoomFactor='1.5'>"
                + "<media src='m.mp4' uri='clip.mp4'/><image uri='https://example.com/a'/><image/>"
                + "</block></slide></vertical></issue>").getBytes());

        MIBIssue issue = IssueParser.parse(temp.getRoot().getPath());

        // With no attributes, paging is enabled and the scale is 1.
        assertTrue(issue.pagingEnabled);
        assertEquals(1f, issue.scale, 0f);
        // '#80FF0000' is read as ARGB: alpha 0x80, red 0xFF.
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), issue.verticals.get(0).slides.get(0).backgroundColor);
        // The slide height falls back to the issue height of 800.
        assertEquals(800, issue.verticals.get(0).slides.get(0).height);
        Block block = issue.verticals.get(0).slides.get(0).blocks.get(0);
        assertEquals(600, block.width);
        // Block width and page height come from the issue (600, 800), pageWidth is 300, and the
        // fractional height 99.5 becomes 100.
        assertEquals(100, block.height);
        assertEquals(300, block.pageWidth);
        assertEquals(800, block.pageHeight);
        assertTrue(block.settings.initiallyVisible);
        String folder = temp.getRoot() + "/verticals/k/";
        assertEquals(folder + "m.mp4", block.items.get(0).path);
        assertEquals("file://" + folder + "clip.mp4", block.items.get(0).uri.toString());
        // An absolute uri is kept as given, and an image without a uri has a null uri.
        assertEquals("https://example.com/a", block.items.get(1).uri.toString());
        assertNull(((ImageBlock) block.items.get(2)).uri);
        // A blank string parses to 0 rather than throwing.
        assertEquals(0, NumberParser.parse(" "));
    }
}
