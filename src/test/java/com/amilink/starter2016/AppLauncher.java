/*
 * Runs the app once as a JUnit run rather than as a check. The backend starts before the run and
 * stops after it. In between, start resolves this package's launcher activity, builds it through
 * the full Robolectric lifecycle with the launcher intent, pumps the main looper until loading
 * settles, and prints the window's view tree followed by each open dialog's tree. print walks the
 * views depth first, so the indentation of the output mirrors their nesting.
 */
package com.amilink.starter2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start command (README): starts the app under Robolectric as Android does, launching the
 * launcher activity through its launcher intent, and prints the visible views with their ids and
 * texts. Not a test: surefire runs it only when named with -Dtest=AppLauncher. The backend stand-in
 * serves meanwhile on the port R.string.fulfillment_base_url names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private StandInBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = StandInBackend.start(RuntimeEnvironment.getApplication().getString(R.string.fulfillment_base_url));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // setPackage limits the query to this application's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // With no launcher activity the run prints a note and still ends without failing.
        if (found.isEmpty()) {
            System.out.println("No launcher activity.");
            return;
        }
        // When several activities declare the launcher category, only the first match is launched.
        launch.setClassName(app, found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its decor view exists for print.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Waits while a loading dialog shows (the config comes from the backend), then a second more.
        for (int i = 0; i < 200 && (i < 20 || ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
        // getShownDialogs lists every dialog shown during the run, including dismissed ones, so
        // isShowing picks out the ones still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // A resource id prints by its entry name; an id with no resource entry, such as a
                // generated one, prints as its number.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        // Text is printed only when it is non-empty, so an empty label shows just its class and
        // id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
