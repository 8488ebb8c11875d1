/*
 * Robolectric tests that open an issue in the launched activity and check how its slides behave: a
 * slideshow that pages by itself and loops, an image sequence that changes frames, a tap area that
 * raises an inline popup, and a zoom dialog that survives being rebuilt. show() copies the issue
 * folder into the app's downloads and launches the app. It waits for the start section, posts a
 * LoadNewMIBEvent and returns the root view of the requested vertical. find() searches a view tree
 * depth first for a view of a given class. Time only moves when the main looper shadow is idled,
 * so every assertion on timing follows idle() or idleFor().
 */
package com.alvavex.svenbenny.mibkit.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;

import com.alvavex.svenbenny.whitelabelapplication.IssueManagerTestBase;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.amilink.starter2016.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import de.greenrobot.event.EventBus;

import zoom.ZoomLayout;

@RunWith(RobolectricTestRunner.class)
public class SlidePagerAdapterTest extends IssueManagerTestBase {

    /** The slides of a vertical of the stand-in's issue, as Now Reading shows them in the launched app. */
    private ViewPager show(int vertical) throws Exception {
        // The folder is filled before the event is posted, because the event carries only this
        // path and the viewer reads the issue from it.
        File dir = new File(getApp().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101");
        FileUtils.copyDirectory(new File("stubs/backend/data/content/101"), dir);
        launch();
        // Posting waits until the Library fragment exists, so the event reaches an activity that
        // has opened its start section.
        await(() -> getActivity().getSupportFragmentManager().findFragmentByTag("Library") != null);
        LoadNewMIBEvent event = new LoadNewMIBEvent();
        event.setMMIBPath(dir.getPath());
        // Vertical ids are one-based strings while the argument is a zero-based index: show(1)
        // asks for "v2".
        event.setMStartVerticalId("v" + (vertical + 1));
        EventBus.getDefault().post(event);
        // Running the main looper lets the posted event be handled and the viewer fragments attach
        // before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = getActivity().findViewById(R.id.pager);
        // getFragment takes the zero-based index, and the fragment's root view is itself a
        // ViewPager holding that vertical's slides.
        return (ViewPager) ((IssueViewerAdapter) pager.getAdapter()).getFragment(vertical).getView();
    }

    /**
     * Pre-order search: the view itself is tested first, then each child subtree in order; the
     * first match wins, and null means none in the whole tree.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check sits in the loop condition, so a leaf view skips the loop and falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void slideshowPagesAndLoopsAndTheSequencePlays() throws Exception {
        ViewPager slides = show(1);
        ViewPager slideshow = find(slides.getChildAt(0), ViewPager.class);
        SlideShowPagerAdapter adapter = (SlideShowPagerAdapter) slideshow.getAdapter();
        // The adapter reports Integer.MAX_VALUE pages over two real slides, so looping means
        // paging ever forward rather than jumping back to item 0.
        assertEquals(Integer.MAX_VALUE, adapter.getCount());
        assertEquals(2, adapter.getRealCount());
        // Each 2000 ms step moves the slideshow one page, 0 to 1 to 2; item 2 lies past the two
        // real slides and shows the loop going on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, slideshow.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, slideshow.getCurrentItem());

        slides.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The sequence view is found only after the pager moves to slide 1 and the looper builds
        // that page.
        ImageSequenceView sequence = find(slides, ImageSequenceView.class);
        Object first = ((BitmapDrawable) sequence.getDrawable()).getBitmap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // assertNotSame compares object identity, so this passes once the drawable holds a
        // different bitmap after 250 ms, i.e. a frame has changed.
        assertNotSame(first, ((BitmapDrawable) sequence.getDrawable()).getBitmap());
    }

    @Test
    public void aTriggerAreaShowsItsPopupOverTheSlide() throws Exception {
        ViewPager slides = show(2);
        InlinePopupView popup = find(slides, InlinePopupView.class);
        assertEquals(View.GONE, popup.getVisibility());
        ViewGroup slide = (ViewGroup) slides.getChildAt(0);
        // The tap area is expected second to last among the slide's children, just below the
        // popup.
        View note = slide.getChildAt(slide.getChildCount() - 2);
        assertTrue(note instanceof ClickableAreaBlock.AreaView);
        note.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Once shown, the popup is the slide's last child, so it is drawn above everything else on
        // the slide.
        assertEquals(slide.getChildAt(slide.getChildCount() - 1), popup);

        VideoView clip = find(slide, VideoView.class);
        clip.performClick();
        // A click on the clip starts it, which the shadow reports as the START state.
        assertEquals(ShadowVideoView.START, shadowOf(clip).getCurrentVideoState());
    }

    @Test
    public void theImageOfABlockThatZoomsShowsItFullScreenWithItsAreas() throws Exception {
        ViewPager slides = show(0);
        find(slides, ImageView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the zoomable image opens a DialogFragment tagged "b1".
        DialogFragment dialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("b1");
        ZoomLayout zoom = find(dialog.getView(), ZoomLayout.class);
        ViewGroup content = (ViewGroup) zoom.getChildAt(0);
        // The dialog content repeats the block's items, and the fifth child is again a tap area,
        // so areas stay usable at full screen.
        assertEquals(5, content.getChildCount());
        assertTrue(content.getChildAt(4) instanceof ClickableAreaBlock.AreaView);
        zoom.getEngine().zoomTo(10f, false);
        // A request for 10x is capped at 2x, the block's zoomFactor that IssueParserTest reads for
        // the cover block.
        assertEquals(2f, zoom.getEngine().getZoom(), 0f);

        // Built again from saved state (its process gone), it plays its clip again.
        Bundle state = new Bundle();
        // Pause, save, stop and destroy, then build a fresh activity from the launch intent with
        // the saved Bundle, as after the process is killed.
        getController().pause().saveInstanceState(state).stop().destroy();
        setController(Robolectric.buildActivity(WhiteLabelActivity.class, getApp().getPackageManager().getLaunchIntentForPackage(getApp().getPackageName())).setup(state));
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("b1");
        assertEquals(ShadowVideoView.START, shadowOf(find(dialog.getView(), VideoView.class)).getCurrentVideoState());
        zoom = find(dialog.getView(), ZoomLayout.class);
        // A click on the zoom layout dismisses the dialog, so after idling its tag is gone.
        zoom.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(getActivity().getSupportFragmentManager().findFragmentByTag("b1"));
    }
}
