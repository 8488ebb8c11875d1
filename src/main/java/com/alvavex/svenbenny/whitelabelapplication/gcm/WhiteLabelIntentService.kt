/*
 * Turns a received push intent into a notification; the receiver selects this service below
 * Android O. onCreate opens the private preferences holding a running notification number that
 * onHandleIntent reads. For a data message, the JSON payload is parsed into GcmMessage, and either
 * an issue deep link or a library link is chosen along with a text. The notification is then
 * posted under the stored number, which is incremented and saved afterwards. Every data message
 * also asks a running FulfillmentService to refresh, and the base class handling runs last.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.support.v4.app.NotificationCompat
import com.amilink.starter2016.R
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.gcm.GcmIntentService
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelIntentService : GcmIntentService {

    /**
     * Assigned in onCreate; because it is lateinit, reading it earlier throws.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Only holds the number during one notification; the saved preference value, not this field,
     * carries the count across service instances.
     */
    private var notificationCount: Int = 0

    constructor() : super(WhiteLabelIntentService::class.java.simpleName)

    constructor(name: String) : super(name)

    override fun onCreate() {
        super.onCreate()

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    override fun onHandleIntent(intent: Intent?) {
        val extras = intent!!.extras
        val messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent)

        Logger.d(logTag, "onHandleIntent:\nintent: " + intent.toString() + "\n\ttype: " + messageType + "\n\textras: " + extras!!.toString())

        // An empty bundle skips all handling here, including the refresh, but still reaches the
        // base class at the end.
        if (!extras.isEmpty) {
            //Localytics Notification open
            if (resources.getBoolean(R.bool.brand_localytics_push_enabled) && resources.getBoolean(R.bool.brand_localytics_key_enabled)) {
                Localytics.handlePushNotificationOpened(intent)
            }

            // Send errors and server-side deletions are only logged, and no notification is posted
            // for them.
            if (messageType == GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR) {
                Logger.e(logTag, "Send error: " + extras.toString())
            } else if (messageType == GoogleCloudMessaging.MESSAGE_TYPE_DELETED) {
                Logger.e(logTag, "Deleted messages on server: " + extras.toString())
            } else if (messageType == GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE) {
                // Post notification of received message.

                // 2 Schritt: wir bekommen eine Message aus der Cloud und ...
                val payload = extras.getString("payload")
                // Gson returns null for a missing or empty payload, which skips the notification
                // but still logs and refreshes below.
                val gcmMessage = Gson().fromJson(payload, GcmMessage::class.java)

                if(gcmMessage!=null) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    // 3 Schritt: ...erzeugen eine Notification für den Android UI Assistant

                    var viewIntentUri: Uri
                    //Push links to the library if there is no issue id
                    if (gcmMessage != null && gcmMessage?.issueId != -1L) {
                        viewIntentUri = Uri.parse("internal://issue/" + gcmMessage?.issueId)
                    } else {
                        viewIntentUri = Uri.parse("internal://library/open")
                    }
                    // The server message wins. Otherwise the issue title fills the
                    // push_new_issue_message template; for example, template "New: %&" with title
                    // "Spring" gives "New: Spring". With neither, the text stays null.
                    var contentText: String? = null
                    if (gcmMessage != null) {
                        if (gcmMessage.message != null) {
                            contentText = gcmMessage.message
                        } else if (gcmMessage.issueTitle != null) {
                            // The resource may hold the placeholder as "%&amp;" or as "%&".
                            // Whichever form is present is replaced by the title.
                            if (resources.getString(R.string.push_new_issue_message).contains("%&amp;")) {
                                contentText = resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.issueTitle!!)
                            } else {
                                contentText = resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.issueTitle!!)
                            }
                        }
                    }
                    val notificationIntent = Intent(Intent.ACTION_VIEW,
                            viewIntentUri,
                            this,
                            WhiteLabelActivity::class.java).putExtra("ISNOTIFICATIONCLICK", true)

                    // With request code 0 and no flags, Android reuses an existing PendingIntent
                    // whose intent matches. Matching compares the data URI but not extras, so each
                    // link gets its own PendingIntent while repeats of one link share it.
                    val contentIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, 0)

                    // The text appears both as the collapsed line and as the expanded big-text
                    // body; setAutoCancel dismisses the notification once tapped.
                    val mBuilder =
                            NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.app_icon)
                                    .setContentTitle(resources.getString(R.string.brand_app_name))
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(contentText)).setContentText(contentText)
                                    .setColor(resources.getColor(R.color.brand_color))
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS or
                                            NotificationCompat.DEFAULT_VIBRATE or
                                            NotificationCompat.DEFAULT_SOUND)
                                    .setAutoCancel(true)

                    mBuilder.setContentIntent(contentIntent)

                    // 4 Schritt: gebe die Notification bei Android UI ab
                    notificationCount = prefs.getInt(notificationNumberKey, 0)
                    // The stored number is the notification ID, so each push gets a fresh ID and
                    // sits beside earlier ones instead of replacing them; stored 4 posts ID 4 and
                    // saves 5.
                    notificationManager.notify(notificationCount, mBuilder.build())

                    val editor = prefs.edit()
                    editor.putInt(notificationNumberKey, ++notificationCount)
                    // commit writes synchronously, so the new number is stored before
                    // onHandleIntent returns and the next push reads it.
                    editor.commit()
                }

                Logger.d(logTag, "Received message: " + extras.toString())

                // Let the running fulfillment service refresh
                FulfillmentService.getInstance()?.refresh()
            }
        }

        // The base class handling runs only after the notification is posted and the refresh
        // requested.
        super.onHandleIntent(intent)
    }


    /**
     * WhiteLabelJobIntentService uses these same names, so both services share one preferences
     * file and one notification counter.
     */
    companion object {
        private val logTag = WhiteLabelIntentService::class.java.simpleName
        private val prefsName = WhiteLabelIntentService::class.java.name
        private const val notificationNumberKey = "notificationNumber"
    }
}
