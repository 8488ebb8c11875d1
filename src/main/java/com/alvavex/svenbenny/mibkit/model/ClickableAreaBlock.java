/*
 * Models one tappable rectangle on a page and turns a tap into navigation: opening a local PDF,
 * sharing a URL or bundled file, downloading a remote PDF, handing a scheme to LinkHelper, or
 * showing a page in WebViewActivity. The block can be written to and rebuilt from a Parcel.
 * createView builds an AreaView; for the Tap trigger it wires a click that fades highlightColor
 * and posts a delayed handler, and a long click that posts a LongPressEvent. trigger is the
 * dispatcher: it first checks AppConfig2 and ReaderSession state, then picks a branch from the
 * inherited uri, shareUrl, fileName, secondaryUrl, preview and type. Most branches record a
 * vertical event through trackAnalytics or trackScheme, and most also post an AnalyticsEvent on
 * the EventBus.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.analytics.IssueIdParser;
import com.alvavex.svenbenny.mibkit.analytics.VerticalEventTracker;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.utils.AppConfig2;
import com.alvavex.svenbenny.mibkit.utils.LinkHelper;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.alvavex.svenbenny.mibkit.utils.ParcelUtils;
import com.alvavex.svenbenny.mibkit.utils.ReaderSession;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ClickableAreaBlock extends AbstractBlockItem {
    /**
     * Link type from parseType. Only INTERNAL versus anything else matters in trigger: INTERNAL
     * routes http links to WebViewActivity, and any other value uses an ACTION_VIEW intent. Null
     * when unparsed.
     */
    public ClickableAreaType type;
    /**
     * Relative name of a bundled file. trigger joins it to basePath by plain string concatenation,
     * so basePath must already end with a separator.
     */
    public String fileName;
    public String basePath;
    /**
     * Passed to WebViewActivity.createExtras when a shareUrl preview or an http link opens in the
     * in-app web view.
     */
    public boolean allowExternalBrowser;
    /**
     * When true, shareUrl and fileName targets are shown in an in-app preview or downloaded,
     * instead of being sent through a share chooser.
     */
    public boolean preview;
    /**
     * Only Tap makes createView attach click listeners; None, Visible, Hidden and null leave the
     * view without listeners here.
     */
    public ClickableAreaTrigger trigger;
    /**
     * Area geometry; it is stored and parceled but not read by the methods here.
     */
    public int x, y, height, width;
    public String name;
    /**
     * ARGB start color of the tap fade; 0 disables the fade.
     */
    public int highlightColor;
    /**
     * issueTitle labels EventBus analytics. shareUrl, when set, is also attached as the url of
     * every vertical event this block records.
     */
    public String issueTitle, secondaryUrl, shareUrl;

    /**
     * Read only when building vertical events in trackAnalytics and trackScheme.
     */
    public String issueId;
    public String verticalId;

    //
    // AreaView
    //
    public class AreaView extends View {

        /**
         * Set only through setContext, not by the constructor, so getViewContext returns null
         * until a caller sets it.
         */
        Context context;
        /**
         * Chains to the private constructor with no attributes and the default style.
         */
        public AreaView(final Context context) {
            this(context, null, 0);
        }

        private AreaView(Context context, AttributeSet attrs, int defStyle) {
            super(context, null, 0);
        }

        public void setContext(Context context) {
            this.context = context;
        }
        public Context getViewContext() {
            return context;
        }

        @Override
        public boolean callOnClick() {
            return super.callOnClick();
        }
    }
    //
    // Trigger types
    //
    public enum ClickableAreaTrigger {
        None,
        Tap,
        Visible,
        Hidden
    }

    //
    // Link types
    //
    public enum ClickableAreaType {
        INTERNAL,
        EXTERNAL
    }

    /**
     * Returns null for null input. Otherwise the text must parse as an int, because
     * Integer.valueOf throws NumberFormatException for text like "yes". For example, "0" gives
     * INTERNAL, while "1" or "-2" give EXTERNAL.
     */
    public static ClickableAreaType parseType(final String t) {
        if (t != null) {
            int ti = Integer.valueOf(t);
            if (ti != 0) {
                return ClickableAreaType.EXTERNAL;
            } else {
                return ClickableAreaType.INTERNAL;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches the four names ignoring case, so "TAP" gives Tap. Null, or any other text such as
     * "click", returns null.
     */
    public static ClickableAreaTrigger parseTrigger(final String t) {
        if (t != null) {
            if (t.equalsIgnoreCase("none")) {
                return ClickableAreaTrigger.None;
            } else if (t.equalsIgnoreCase("tap")) {
                return ClickableAreaTrigger.Tap;
            } else if (t.equalsIgnoreCase("visible")) {
                return ClickableAreaTrigger.Visible;
            } else if (t.equalsIgnoreCase("hidden")) {
                return ClickableAreaTrigger.Hidden;
            }
            // invalid trigger type!
        }

        return null;
    }

    /**
     * Starts with no type, no trigger (left null by default), a zero highlight so there is no tap
     * fade, and zero geometry.
     */
    public ClickableAreaBlock() {
        super();
        type = null;
        allowExternalBrowser = false;
        preview = false;
        x = y = height = width = 0;
        name = null;
        highlightColor = 0;
        shareUrl = null;
        secondaryUrl = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        ParcelUtils.writeEnum(type, dest);
        ParcelUtils.writeEnum(trigger, dest);
        dest.writeByte(
        		allowExternalBrowser ? (byte) 1 : (byte) 0);
        dest.writeByte(
        		preview ? (byte) 1 : (byte) 0);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeString(name);
        dest.writeInt(highlightColor);
        dest.writeString(issueTitle);
        dest.writeString(secondaryUrl);
        dest.writeString(shareUrl);
    }

    public static final Parcelable.Creator<ClickableAreaBlock> CREATOR
            = new Parcelable.Creator<ClickableAreaBlock>() {
        public ClickableAreaBlock createFromParcel(Parcel in) {
            return new ClickableAreaBlock(in);
        }
        public ClickableAreaBlock[] newArray(int size) {
            return new ClickableAreaBlock[size];
        }
    };

    /**
     * Reads in the same order that writeToParcel writes. Each enum is read as a presence byte
     * followed, when positive, by its constant name for valueOf, so ParcelUtils.writeEnum has to
     * produce that layout. An unknown name makes valueOf throw IllegalArgumentException.
     */
    private ClickableAreaBlock(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        this.type = in.readByte() > 0 ?
                ClickableAreaType.valueOf(in.readString()) : null;
        this.trigger = in.readByte() > 0 ?
                ClickableAreaTrigger.valueOf(in.readString()) : null;
        this.allowExternalBrowser = in.readByte() > 0;
        this.preview = in.readByte() > 0;
        this.x = in.readInt();
        this.y = in.readInt();
        this.height = in.readInt();
        this.width = in.readInt();
        this.name = in.readString();
        this.highlightColor = in.readInt();
        this.issueTitle = in.readString();
        this.secondaryUrl = in.readString();
        this.shareUrl = in.readString();
    }

    /**
     * Runs the action for this area. Because the if/else chain is ordered, the first matching case
     * wins: mailto, then an existing local PDF, then an empty uri (shareUrl, else fileName), then
     * everything else through LinkHelper, http handling, secondaryUrl and local HTML. A null uri
     * does nothing.
     */
    public final void trigger(Context context) {
        Logger.debug("ClickableArea", "I was triggered! " + String.valueOf(this));
        Uri fileUri;
        // Loads config before the ids and mode below are read.
        AppConfig2.load(context);
        // Gate: when a stored id and a current id are both present and they differ, the action
        // proceeds only if mode is 1 or the reader session status is 1; otherwise the tap is
        // dropped without notice. If either id is null or empty, or the two match, there is no
        // gate.
        if ((AppConfig2.getStoredId() != null && !TextUtils.isEmpty(AppConfig2.getStoredId()) && (AppConfig2.getStoredId().length() > 0)
                && (AppConfig2.getCurrentId() != null && !TextUtils.isEmpty(AppConfig2.getCurrentId()) && (AppConfig2.getCurrentId().length() > 0)
                && !AppConfig2.getStoredId().equals(AppConfig2.getCurrentId())))) {
            if (AppConfig2.getMode() != 1) {
                if (ReaderSession.getInstance().status != 1) {
                    return;
                }
            }
        }
        if (uri != null) {
            File file =null;
            int linkType;

            // Checked on the raw string prefix before any file lookup, so mailto links go straight
            // to LinkHelper and trackScheme records them as external.
            if (uri.toString().startsWith("mailto")) {
                LinkHelper.handleScheme(uri, context);
                trackScheme(context);
            } else {
                // Some uris, such as opaque ones, have no path. In that case file stays null and
                // the local PDF branch below is skipped.
                if(uri.getPath()!=null) {
                    file = new File(uri.getPath());
                }
                 // Opens a local PDF that exists on disk in any PDF viewer through a chooser. On
                 // API 24 and above, getShareUri turns the file into a content uri, and the
                 // read-permission flag lets the chosen app open it. No analytics are recorded on
                 // this path.
                 if((uri.toString().endsWith(".pdf")) && (!uri.toString().startsWith("http")) && (file!=null) && (file.exists())) {
                     try {
                         Intent intent = new Intent(Intent.ACTION_VIEW);
                         intent.setDataAndType(getShareUri(context, Uri.fromFile(file), file), "application/pdf");
                         intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                         // NEW_TASK is added to the chooser wrapper because the context may not be
                         // an Activity, and a start from such a context needs that flag.
                         intent = Intent.createChooser(intent, "Open File");
                         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(intent);
                     } catch (ActivityNotFoundException e) {
                         Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
                     }
                 }
                else if (TextUtils.isEmpty(uri.toString())) {
                    // TextUtils.isEmpty already covers null and length 0, so this holds for any
                    // shareUrl with at least one character.
                    if((shareUrl != null && !TextUtils.isEmpty(shareUrl) && shareUrl.length() > 0)) {
                        if(URLUtil.isValidUrl(shareUrl)) {
                            // Takes the text after the last dot, so report.pdf gives pdf. A value
                            // with no dot yields the whole string, which is not pdf.
                            String extention = shareUrl.substring(shareUrl.lastIndexOf(".") + 1);
                            Intent intent = null;
                            if (!extention.equals("pdf")) {
                                // When previewing, non-PDF links open in WebViewActivity.
                                // Otherwise the link text is offered to a share chooser and
                                // counted as external.
                                if (preview) {
                                    intent = new Intent(context, WebViewActivity.class);
                                    intent.putExtras(WebViewActivity.createExtras(shareUrl, allowExternalBrowser, true));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    trackAnalytics(context, false, true);
                                } else {
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Link");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                    intent = Intent.createChooser(intent, "Share URL using...");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    trackAnalytics(context, true, false);
                                }
                            } else {
                                // The uri string is empty here, so the http test never matches and
                                // preview alone chooses between downloading and sharing the link.
                                if ((preview) || (uri.toString().startsWith("http"))) {
                                    // The last path segment names the local copy. For example, a
                                    // shareUrl ending in /docs/guide.pdf gives guide.pdf in the
                                    // share_pdf folder of the app's external Downloads directory.
                                    String fileName = shareUrl.substring(shareUrl.lastIndexOf('/') + 1, shareUrl.length());
                                    File file1 = new File((context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/") + fileName);

                                    // Any earlier copy with the same name is force-deleted first
                                    // so the download starts from scratch. A failed delete is only
                                    // logged, and the download still starts.
                                    if (file1.exists()) {
                                        String deleteFile = FilenameUtils.normalize(file1.getPath());
                                        File filedelete = new File(deleteFile);
                                        if (filedelete.exists()) {
                                            try {
                                                FileUtils.forceDelete(filedelete);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Logger.error("ClickableArea", e.getMessage());
                                            }
                                        }

                                    }

                                    // AlvaVexDownloadFile is started as an activity with the
                                    // target path and the source url.
                                    intent = new Intent(context, AlvaVexDownloadFile.class);
                                    intent.putExtras(AlvaVexDownloadFile.createExtras(file1.getPath(), shareUrl));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    trackAnalytics(context, false, true);
                                } else {
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                    intent = Intent.createChooser(intent, "Share URL using...");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    trackAnalytics(context, true, false);
                                }
                            }
                        }
                        // Posted whenever shareUrl is non-empty, even when it failed isValidUrl
                        // and nothing was opened.
                        AnalyticsEvent ae = new AnalyticsEvent();
                        ae.mEventDescription = "Link Area";
                        ae.mParameters.put("issue", issueTitle);
                        ae.mParameters.put("link", shareUrl);
                        EventBus.getDefault().post(ae);
                    }
                    else  if((fileName != null && !TextUtils.isEmpty(fileName) && fileName.length() > 0)) {
                        // Path of the bundled file; fileName is used only when shareUrl is empty.
                        String filePath = basePath+fileName;

                        if(!preview) {
                            File localFile = new File(filePath);
                            fileUri = Uri.fromFile(localFile);

                            //get MimeType
                            String mimeType = URLConnection.guessContentTypeFromName(filePath);
                            boolean isImg = mimeType != null && mimeType.startsWith("image");
                            boolean isVideo = mimeType != null && mimeType.startsWith("video");
                            boolean isAudio = mimeType != null && mimeType.startsWith("audio");
                            boolean isPdf = mimeType != null && mimeType.endsWith("pdf");

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Checked in the order pdf, video, audio, image, so the first match
                            // sets the share type. Images of any kind are announced as image/jpeg,
                            // so a name guessed as image/png still takes that branch. Every branch
                            // attaches the same stream uri from getShareUri.
                            if (isPdf) {
                                intent.setType("application/pdf");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
                                intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, fileUri, localFile));
                                context.startActivity(createChooserIntent(intent, "Share Pdf using..."));
                            } else if (isVideo) {
                                intent.setType("video/*");
                                intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, fileUri, localFile));
                                context.startActivity(createChooserIntent(intent, "Share Video using..."));
                            }
                            else if (isAudio) {
                                intent.setType("audio/*");
                                intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, fileUri, localFile));
                                context.startActivity(createChooserIntent(intent, "Share Audio using..."));
                            } else if (isImg) {
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, fileUri, localFile));
                                context.startActivity(createChooserIntent(intent, "Share Image using..."));
                            } else {
                                intent.setType("file/*");
                                intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, fileUri,localFile));
                                context.startActivity(createChooserIntent(intent, "Share File using..."));
                            }
                            //Track Use Analytics
                            trackAnalytics(context, true, false);
                        }
                        else {
                            // Previewing a bundled file opens AlvaVexSharePreviewActivity with the
                            // full path and a null second extra.
                            Intent intent = new Intent(context, AlvaVexSharePreviewActivity.class);
                            intent.putExtras(AlvaVexSharePreviewActivity.createExtras(filePath, null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            //Track Internal Clickable area
                            trackAnalytics(context, false, true);
                        }
                    }
                }
                else {
                    // Any other non-empty uri goes to LinkHelper first, and its return value says
                    // whether the scheme was handled. trackScheme records internal or external
                    // scheme taps either way.
                    boolean isSchemeTriggered = LinkHelper.handleScheme(uri, context);
                    trackScheme(context);
                    if (!isSchemeTriggered) {
                        // linkType is assigned only here, and every read of it stays inside this
                        // block.
                        linkType = LinkHelper.getLinkType(uri);
                        if ((linkType == LinkHelper.LINK_HTTP) || (linkType == LinkHelper.LINK_HTTPS)) {
                            Intent newIntent;
                           // For an http(s) link ending in .pdf, INTERNAL opens it in
                           // WebViewActivity with the longer extras form. Otherwise ACTION_VIEW is
                           // used, aimed at a specific PDF viewer activity when its package is
                           // installed.
                           if ((uri.toString().endsWith(".pdf") && (uri.toString().startsWith("http")))) {
                             if ( type == ClickableAreaType.INTERNAL) {
                                 //FOR INTERNAL
                                 newIntent = new Intent(context, WebViewActivity.class);
                                 newIntent.putExtras(WebViewActivity.createExtras(uri.toString(), allowExternalBrowser, false, true, true));
                                 //Track Internal Clickable area
                                 trackAnalytics(context, false, true);
                             } else {
                                 newIntent = new Intent(Intent.ACTION_VIEW, uri);
                                 // If the package is absent, the intent stays implicit and the
                                 // system resolves it.
                                 boolean gDriveInstalled =
                                         isPackageInstalled(context, "com.google.android.apps.docs");
                                 if (gDriveInstalled) {
                                     newIntent.setComponent(ComponentName.unflattenFromString(
                                             "com.google.android.apps.docs/com.google.android.apps.viewer.PdfViewerActivity"));
                                 }
                                 newIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                 //Track External Clickable area
                                 trackAnalytics(context, true, false);
                             }
                             newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             context.startActivity(newIntent);
                         }
                        else {
                           // For other http(s) links, INTERNAL stays in the app's web view, and
                           // anything else is handed to the system through ACTION_VIEW.
                           if (type == ClickableAreaType.INTERNAL) {
                               //FOR INTERNAL
                               newIntent = new Intent(context, WebViewActivity.class);
                               newIntent.putExtras(WebViewActivity.createExtras(uri.toString(), allowExternalBrowser, false));
                               //Track Internal Clickable area
                               trackAnalytics(context, false, true);
                           } else {
                               newIntent = new Intent(Intent.ACTION_VIEW, uri);
                               newIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                               //Track External Clickable area
                               trackAnalytics(context, true, false);
                           }
                           newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           context.startActivity(newIntent);
                       }
                        }
                        //open PDF
                        if ((linkType == LinkHelper.LINK_FILE) && (!TextUtils.isEmpty(secondaryUrl) && secondaryUrl.length() > 0 && secondaryUrl != null)) {
                            if(URLUtil.isValidUrl(secondaryUrl)) {
                                // Despite its name, this holds the last path segment, such as
                                // guide.pdf; its text after the last dot is then compared to pdf.
                                String extension = secondaryUrl.substring(secondaryUrl.lastIndexOf('/') + 1, secondaryUrl.length());

                               if(extension.substring(extension.lastIndexOf(".") + 1).equals("pdf")) {
                                    File file1 = new File((context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/") + extension);

                                    if (file1.exists()) {
                                        String deleteFile = FilenameUtils.normalize(file1.getPath());
                                        File filedelete = new File(deleteFile);
                                        if (filedelete.exists()) {
                                            try {
                                                FileUtils.forceDelete(filedelete);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Logger.error("ClickableArea", e.getMessage());
                                            }
                                        }

                                    }

                                    Intent newIntent = new Intent(context, AlvaVexDownloadFile.class);
                                    newIntent.putExtras(AlvaVexDownloadFile.createExtras(file1.getPath(), secondaryUrl));
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(newIntent);
                                    trackAnalytics(context, false, true);
                                }
                            }
                            else {
                                // In the relative-path case the extension comes from the whole
                                // value, and basePath+secondaryUrl is the file opened in the
                                // preview.
                                String extention = secondaryUrl.substring(secondaryUrl.lastIndexOf(".") + 1);
                                if(extention.equals("pdf")) {
                                    Intent newIntent = new Intent(context, AlvaVexSharePreviewActivity.class);
                                    newIntent.putExtras(AlvaVexSharePreviewActivity.createExtras(basePath+secondaryUrl, null));
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(newIntent);
                                    trackAnalytics(context,false,true);
                                }
                            }
                        }
                    }
                    // Fallback for unhandled uris that are not http: only .html or .htm targets
                    // open in WebViewActivity, with false passed where other calls pass
                    // allowExternalBrowser. Other extensions start no activity.
                    if (!isSchemeTriggered && !uri.toString().startsWith("http")) {
                        Intent intent = null;

                        // Open HTML files in a web view
                        if ((uri.toString().endsWith(".html")) || (uri.toString().endsWith(".htm"))) {
                            intent = new Intent(context, WebViewActivity.class);
                            intent.putExtras(WebViewActivity.createExtras(uri.toString(), false, false, true));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            //Track Internal Clickable area
                            trackAnalytics(context, false, true);
                        }
                    }
                    //for Analytics
                    AnalyticsEvent ae = new AnalyticsEvent();
                    ae.mEventDescription = "Link Area";
                    ae.mParameters.put("issue", issueTitle);
                    ae.mParameters.put("link", uri.toString());
                    EventBus.getDefault().post(ae);

                }
            }
        }
    }

    @Override
    public View createView(final Context context) {
        // A new view is built on each call. The listeners capture this block, so later field
        // changes affect the next tap.
        final AreaView areaView = new AreaView(context);
        // In debug builds the area gets a faint translucent tint so its bounds are visible.
        if (Logger.DEBUG) {
            // added for debugging
            areaView.setBackgroundColor(0x22FF0000);
        }

        // Only Tap areas respond to touch; other triggers return a view with no listeners.
        if (trigger == ClickableAreaTrigger.Tap) {
            areaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (highlightColor != 0) { // only fade if a highlight color is set
                        fadeBackground(v, highlightColor, 0, 2000);
                    }
                    // The Handler is created on the thread running onClick, and the splashHandler
                    // runs 200 ms later, so the fade is already under way when it runs.
                    Handler handlerTimer = new Handler();
                    handlerTimer.postDelayed(new splashHandler(this, areaView, context), 200);
                }
            });
            // A long press is consumed because onLongPress returns true, so the click does not
            // also fire.
            areaView.setOnLongClickListener(view -> onLongPress());
        }

        return areaView;
    }

    /**
     * Broadcasts a LongPressEvent on the default EventBus and always reports the long click as
     * handled.
     */
    static final boolean onLongPress() {
        EventBus.getDefault().post(new LongPressEvent());
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("[type: " + (type == ClickableAreaType.INTERNAL ? "internal" : "external") + "], ")
                .append("allowExternalBrowser: " + allowExternalBrowser + ", ")
                .append("preview: " + preview + ", ")
                .append("shareUrl: " + shareUrl + ", ")
                .append("x: " + x + ", y: " + y + ", height: " + height + ", width: " + width + ", ")
                .append("uri: " + uri + ", trigger: " + trigger + ", highlightColor: " + highlightColor)
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds one VerticalEvents record and hands it to VerticalEventTracker. Callers here pass
     * exactly one flag as true. If both were true, the internal event id would win because it is
     * set last; with neither, the record has no event id.
     */
    private void trackAnalytics( Context context, boolean isExternal, boolean isInternal) {

        VerticalEvents verticalEvent = new VerticalEvents();
        AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();

        if (isExternal) {
            String eventID = alvaVexAnalyticsEvents.getEventId("External clickable area");
            verticalEvent.setAnalytics_event_id(eventID);
        }

        if (isInternal) {
            String eventID = alvaVexAnalyticsEvents.getEventId("Internal clickable area");
            verticalEvent.setAnalytics_event_id(eventID);
        }

        // The url field carries shareUrl only, even for taps driven by uri or fileName, and is
        // left unset when shareUrl is null.
        if (shareUrl != null) {
            verticalEvent.setUrl(shareUrl);
        }
        verticalEvent.setIssue_id(IssueIdParser.parse(issueId));
        verticalEvent.setVertical_id(verticalId);

        VerticalEventTracker.getInstance().track(context, verticalEvent);

    }

    /**
     * Records scheme taps, matching the scheme ignoring case. internal counts as an internal area;
     * mailto, youtube, tel, sms, share and trigger count as external; any other scheme, such as
     * http, records nothing. A null uri or null scheme also records nothing.
     */
    private void trackScheme( Context context){
        if(uri!=null) {
            if(uri.getScheme()!=null) {
                if (uri.getScheme().equalsIgnoreCase("internal")) {
                    VerticalEvents verticalEvent = new VerticalEvents();
                    AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
                    String eventID = alvaVexAnalyticsEvents.getEventId("Internal clickable area");
                    verticalEvent.setAnalytics_event_id(eventID);
                    if (shareUrl != null) {
                        verticalEvent.setUrl(shareUrl);
                    }
                    verticalEvent.setIssue_id(IssueIdParser.parse(issueId));
                    verticalEvent.setVertical_id(verticalId);
                    VerticalEventTracker.getInstance().track(context, verticalEvent);
                }
                if (uri.getScheme().equalsIgnoreCase("mailto") || uri.getScheme().equalsIgnoreCase("youtube") || uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("sms") || uri.getScheme().equalsIgnoreCase("share") || uri.getScheme().equalsIgnoreCase("trigger")) {
                    VerticalEvents verticalEvent = new VerticalEvents();
                    AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
                    String eventID = alvaVexAnalyticsEvents.getEventId("External clickable area");
                    verticalEvent.setAnalytics_event_id(eventID);
                    if (shareUrl != null) {
                        verticalEvent.setUrl(shareUrl);
                    }
                    verticalEvent.setIssue_id(IssueIdParser.parse(issueId));
                    verticalEvent.setVertical_id(verticalId);
                    VerticalEventTracker.getInstance().track(context, verticalEvent);
                }
            }
        }
    }

    public static void fadeBackground(final View view, final int start,
                                      final int end, final int timeMs) {
        // Animates the color from start to fully transparent over two seconds, so the area ends
        // with an invisible background.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), start, 0x00000000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // One drawable is reused and reassigned on each frame, so each update only changes its
            // color.
            ColorDrawable colorDrawable = new ColorDrawable(start);
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                colorDrawable.setColor((Integer) animator.getAnimatedValue());
                view.setBackgroundDrawable(colorDrawable);
            }
        });
        colorAnimation.setDuration(2000);
        colorAnimation.start();
    }
    //Verify Package Installed
    private static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean isInstalled = false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (final PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    private static Intent createChooserIntent(final Intent intent,
                                              final String title) {
        // setFlags replaces the chooser's flags with NEW_TASK alone, which a start from a
        // non-Activity context needs. The read-permission flag stays on the wrapped intent.
        Intent chooserIntent = Intent.createChooser(intent, title);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    private static Uri getShareUri(Context context, Uri fileUri,File localFile){
        Uri uri_local=fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri_local = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", localFile);
        }
       return  uri_local;
    }
}
