/*
 * Checks ClickableAreaBlock end to end: its string parsers, the fields IssueParser fills from the
 * bundled issue, a Parcel round trip, and what tapping each area does in a running activity. The
 * second test builds every area's view, clicks it, and records the activity intent it started, if
 * any. Heard collects the EventBus events posted along the way. The test then polls the Room
 * vertical events until the expected rows appear. The order of the areas in the issue fixes the
 * order of every expected list.
 */
package com.alvavex.svenbenny.mibkit.model;

import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger.Hidden;
import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger.None;
import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger.Tap;
import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger.Visible;
import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaType.EXTERNAL;
import static com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaType.INTERNAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.parser.IssueParser;
import com.alvavex.svenbenny.whitelabelapplication.IssueManagerTestBase;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ClickableAreaBlockTest extends IssueManagerTestBase {

    /**
     * onEvent takes Object, so with the bus's event inheritance every posted event, of whatever
     * class, is appended to events.
     */
    public static class Heard {
        public final List<Object> events = new ArrayList<>();

        public void onEvent(Object event) {
            events.add(event);
        }
    }

    @Test
    public void typesTriggersAndTheParserJoiningAreas() throws Exception {
        // parseType reads an integer code: "0" is INTERNAL, "2" is EXTERNAL, null gives null, and
        // a non-numeric string throws NumberFormatException.
        assertEquals(INTERNAL, ClickableAreaBlock.parseType("0"));
        assertEquals(EXTERNAL, ClickableAreaBlock.parseType("2"));
        assertNull(ClickableAreaBlock.parseType(null));
        assertThrows(NumberFormatException.class, () -> ClickableAreaBlock.parseType("web"));
        // parseTrigger ignores case ("TAP", "none", "Visible"), and an unknown word or null gives
        // null.
        assertEquals(Tap, ClickableAreaBlock.parseTrigger("TAP"));
        assertEquals(None, ClickableAreaBlock.parseTrigger("none"));
        assertEquals(Visible, ClickableAreaBlock.parseTrigger("Visible"));
        assertEquals(Hidden, ClickableAreaBlock.parseTrigger("hidden"));
        assertNull(ClickableAreaBlock.parseTrigger("swipe"));
        assertNull(ClickableAreaBlock.parseTrigger(null));

        String dir = "stubs/backend/data/content/101";
        // The first block of the first slide of v1 holds the image at index 0 and tap areas from
        // index 1.
        List<AbstractBlockItem> items = IssueParser.parse(dir).verticals.get(0).slides.get(0).blocks.get(0).items;
        ClickableAreaBlock area = (ClickableAreaBlock) items.get(1);
        assertEquals(INTERNAL, area.type);
        assertEquals(Tap, area.trigger);
        assertEquals("internal://issue/101/v3", area.uri.toString());
        assertEquals(80, area.y);
        assertEquals(0x80FFFFFF, area.highlightColor);
        // basePath is the vertical's folder with a trailing slash, and issueId holds the issue
        // directory path, not a bare number.
        assertEquals(dir + "/verticals/v1/", area.basePath);
        assertEquals("v1", area.verticalId);
        assertEquals(dir, area.issueId);
        assertEquals("Reader Sampler", area.issueTitle);
        assertEquals(EXTERNAL, ((ClickableAreaBlock) items.get(2)).type);

        // Write, rewind to 0, then read with the class's loader; type, trigger and uri must
        // survive the trip.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(area, 0);
        parcel.setDataPosition(0);
        ClickableAreaBlock copy = parcel.readParcelable(ClickableAreaBlock.class.getClassLoader());
        assertEquals(INTERNAL, copy.type);
        assertEquals(Tap, copy.trigger);
        assertEquals(area.uri, copy.uri);
    }

    @Test
    public void tappedAreasFollowTheirLinksAndRecordTheirEvents() throws Exception {
        // In the app as the launcher starts it, once it has opened its start section.
        Activity activity = launch();
        await(() -> getActivity().getSupportFragmentManager().findFragmentByTag("Library") != null);
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101");
        FileUtils.copyDirectory(new File("stubs/backend/data/content/101"), dir);
        MIBIssue issue = IssueParser.parse(dir.getPath());
        // Areas from v1 and v3 are joined in document order, which is the order the expected
        // intents and rows follow.
        List<AbstractBlockItem> items = new ArrayList<>(issue.verticals.get(0).slides.get(0).blocks.get(0).items);
        items.addAll(issue.verticals.get(2).slides.get(0).blocks.get(0).items);
        Heard heard = new Heard();
        EventBus.getDefault().register(heard);
        List<String> started = new ArrayList<>();
        try {
            for (AbstractBlockItem item : items) {
                if (item instanceof ClickableAreaBlock) {
                    // Each view is built for the activity so its click can start activities there;
                    // 200 ms of looper time lets delayed work run.
                    View view = item.createView(activity);
                    view.performClick();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                    // getNextStartedActivity pops the oldest started intent and gives null when
                    // the click started none.
                    Intent intent = shadowOf(activity).getNextStartedActivity();
                    // A chooser keeps the real intent in EXTRA_INTENT, so shares are recorded as
                    // inner action, MIME type and data; a direct start is recorded as action,
                    // component and data.
                    Intent inner = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    started.add(intent == null ? "none" : inner == null ? intent.getAction() + " " + intent.getComponent() + " " + intent.getData()
                            : inner.getAction() + " " + inner.getType() + " " + inner.getData());
                }
            }
        } finally {
            // Unregistering in finally keeps a failed click from leaving Heard on the default bus,
            // which later tests share.
            EventBus.getDefault().unregister(heard);
        }

        // The PDF is opened through the app's content provider URI under downloads, not a file
        // path.
        String provider = "content://com.amilink.starter2016.provider/downloads/my_issues/101/verticals/v3/";
        // Eight areas: the internal link and the popup start nothing, the web area starts a VIEW
        // intent, the inside-web area starts WebViewActivity, and the shares go through choosers.
        assertEquals(List.of(
                "none",
                "android.intent.action.VIEW null https://example.com/",
                "null ComponentInfo{com.amilink.starter2016/" + WebViewActivity.class.getName() + "} null",
                "android.intent.action.VIEW null mailto:editors@example.com",
                "android.intent.action.SEND image/jpeg null",
                "android.intent.action.SEND text/plain null",
                "android.intent.action.VIEW application/pdf " + provider + "sample.pdf",
                "none"), started);
        InternalLinkEvent link = (InternalLinkEvent) heard.events.stream().filter(e -> e instanceof InternalLinkEvent).findFirst().get();
        assertEquals("issue/101/v3", link.mDestination);
        assertTrue(heard.events.stream().anyMatch(e -> e instanceof AnalyticsEvent && "https://example.com/".equals(((AnalyticsEvent) e).mParameters.get("link"))));

        // Internal link, web, web inside, mail, shared poster, shared story, popup; the PDF records none.
        List<String> expected = List.of("4/101/v1", "3/101/v1", "4/101/v1", "3/101/v1", "3/101/v3", "3/101/v3", "3/101/v3");
        List<String> ids = new ArrayList<>();
        // Rows are rebuilt from scratch on each pass, for up to 100 passes 50 ms apart, until at
        // least seven exist.
        for (int i = 0; i < 100 && ids.size() < expected.size(); i++) {
            Thread.sleep(50);
            ids.clear();
            for (VerticalEvents event : Executors.newSingleThreadExecutor().submit(() ->
                    AppDatabase.getInstance(activity).eventDao().getVerticalEvents().blockingGet()).get()) {
                ids.add(event.getAnalytics_event_id() + "/" + event.getIssue_id() + "/" + event.getVertical_id());
            }
        }
        // Only the last seven rows are compared, so rows written while the app launched do not
        // count.
        assertEquals(expected, ids.subList(ids.size() - expected.size(), ids.size()));
    }
}
