/*
 * Turns each slide of a list into a SlideView filled with the views its blocks produce, and keeps
 * each slide's view-hierarchy state while the pager destroys and recreates pages. instantiateItem
 * builds the view and registers it in slideViews by position. destroyItem removes it from there
 * and moves its state into savedStates under the slide's name, and the next instantiateItem for
 * that slide restores that state and drops it. saveState writes the pending states and the states
 * of the views still alive into one Bundle keyed by slide name, and restoreState reads that Bundle
 * back into savedStates for every slide. Because states are keyed by name, slides that share a
 * name share one entry.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.factories.BlockViewFactory;
import com.alvavex.svenbenny.mibkit.factories.SlideLayoutListener;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.BlockSizer;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LayoutMetrics;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Klasse zur Verwaltung der Slides. Erstellt alle View für alle Slides und verwaltet Ihren Zustand.
 */
public class SlidePagerAdapter extends PagerAdapter {

    /**
     * Positions used by getCount, instantiateItem and the state methods index straight into this
     * list.
     */
    public List<Slide> slides;

    /**
     * Property zur Beobachtung der Views im Pager
     */
    private SparseArray<SlideView> slideViews;

    /**
     * Context
     */
    private Context context;

    /**
     * IssueSize des originalen MIB
     */
    private IssueSize issueSize;

    /**
     * Skalierungsfaktor der Slides
     */
    private float scale;

    /**
     * Dictionary der gespeicherten View-States
     */
    private Map<String, SparseArray<Parcelable>> savedStates;


    public SlidePagerAdapter(List<Slide> slides, Context context, IssueSize issueSize, float scale) {
        this.slides = slides;
        this.context = context;
        this.issueSize = issueSize;
        this.scale = scale;

        // Holds only the views currently attached, keyed by pager position; saveState reads their
        // live state from here.
        this.slideViews = new SparseArray<SlideView>();

        // States waiting to be restored, keyed by slide name; the first instantiateItem of that
        // slide consumes its entry.
        this.savedStates = new HashMap<>();
    }

    @Override
    public int getCount() {
        return this.slides == null ? 0 : this.slides.size();
    }

    // Die Methode instantiateItem erzeugt erst eine Instanz des Views bzw. rendert das Layout und
    // injiziert es dann dem Container.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Slide slide = slides.get(position);

        // The view is inflated without a parent, so its layout params are set by hand below: the
        // width fills the pager and the height comes from the slide.
        SlideView slideView = (SlideView) LayoutInflater.from(context).inflate(R.layout.slide, null);

        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, slide.height);

        LayoutMetrics layoutMetrics;
        Collection<View> inlinePopupViews;
        Collection<View> clickableAreaViews;

        slideView.setLayoutParams(layoutParams);

        slideView.setBackgroundColor(slide.backgroundColor);

        SlideLayoutListener slideLayoutListener = new SlideLayoutListener(slideView);
        slideView.getViewTreeObserver().addOnGlobalLayoutListener(slideLayoutListener);

        Resources resources = context.getResources();
        // Combines the device display and orientation with the original issue size; BlockSizer
        // uses these metrics to size each block.
        layoutMetrics = new LayoutMetrics(resources.getDisplayMetrics(), resources.getConfiguration().orientation, issueSize.width, issueSize.height);

        clickableAreaViews = new ArrayList<>();
        inlinePopupViews = new ArrayList<>();

        // SlideView mit Inhalt füllen
        // - alle BlockConteiner aus dem Slide durchlaufen
        //   - BlockViews generieren
        for (Block block : slide.blocks) {
            Iterable<View> views = BlockViewFactory.createViews(context, slideView, block, BlockSizer.calculate(block, layoutMetrics), scale, null, layoutMetrics);

            for (View view : views) {
                // Only clickable-area and inline-popup views are collected; other block views keep
                // the order in which they were added.
                if (ClickableAreaBlock.AreaView.class.isInstance(view)) {
                    clickableAreaViews.add(view);
                } else if (InlinePopupView.class.isInstance(view)) {
                    inlinePopupViews.add(view);
                }
            }
        }

        // Clickable Areas und danach Inline-Popups nach vorne holen
        for (View view : clickableAreaViews) {
            // Each bringToFront lifts a view above its siblings, so raising the areas first and
            // the popups second leaves the popups above the areas, and both above the other
            // blocks.
            view.bringToFront();
        }

        for (View view : inlinePopupViews) {
            view.bringToFront();
        }

        // Property ID vom Slide View zuweisen über die Index-Position
        slideView.setId(position);

        String slideName = this.slides.get(position).name;

        // The saved state is applied once and then removed, so a later instantiation of this slide
        // starts from the state saved at its next destroy, not from an older one.
        SparseArray<Parcelable> savedState = this.savedStates.get(slideName);
        if (savedState != null) {
            slideView.restoreHierarchyState(savedState);

            this.savedStates.remove(slideName);
        }

        slideViews.put(position, slideView);

        container.addView(slideView);

        return slideView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The class loader is set before reading so the parcelables inside the sparse arrays
            // can be rebuilt.
            bundle.setClassLoader(loader);

            for (Slide slide : this.slides) {
                SparseArray<Parcelable> result = bundle.getSparseParcelableArray(slide.name);

                // A slide with no entry in the bundle stores null here; instantiateItem skips null
                // states.
                this.savedStates.put(slide.name, result);
            }
        }
    }

    @Override
    public Parcelable saveState() {

        int slideViewsCount = 0;

        Bundle result = null;

        // Pending states are written first; live views then overwrite the entry for the same slide
        // name with their newer state.
        if (this.savedStates.size() > 0) {
            result = new Bundle();

            for (Map.Entry<String, SparseArray<Parcelable>> entry : this.savedStates.entrySet()) {
                result.putSparseParcelableArray(entry.getKey(), entry.getValue());
            }
        }

        if (result == null) {
            // When there is nothing to save, an empty Bundle is returned rather than null.
            result = new Bundle();
        }

        while (slideViewsCount < this.slideViews.size()) {

            // keyAt walks the sparse array by index: views at positions 2, 3 and 4 give indices 0
            // to 2 and keys 2 to 4.
            int slideIndex = this.slideViews.keyAt(slideViewsCount);

            SlideView slideView = this.slideViews.get(slideIndex);

            SparseArray<Parcelable> savedState = null;

            if (slideView != null) {
                savedState = new SparseArray<>();

                slideView.saveHierarchyState(savedState);
            }

            if (savedState != null) {
                result.putSparseParcelableArray(slides.get(slideIndex).name, savedState);
            }

            slideViewsCount++;
        }

        return result;
    }

    /**
     * Speichert den Zustand des SlideViews und entfernt ihn aus dem Container
     * @param container - ViewGroup mit dem Wrapper
     * @param position - Position im Pager
     * @param object - View
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Objects that are not SlideViews are left in the container untouched.
        if (SlideView.class.isInstance(object)) {
            // Removing the view from slideViews keeps saveState from reading a detached view; its
            // state lives on in savedStates instead.
            slideViews.delete(position);

            SparseArray<Parcelable> savedState = new SparseArray<Parcelable>();

            ((SlideView) object).saveHierarchyState(savedState);

            this.savedStates.put(slides.get(position).name, savedState);


            container.removeView((SlideView) object);
        }
    }
}
