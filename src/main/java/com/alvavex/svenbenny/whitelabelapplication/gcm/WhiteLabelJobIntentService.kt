/*
 * Turns a received push intent into a notification, as the work the receiver queues on Android O
 * and later. onCreate opens the preferences holding the running notification number that
 * onHandleWork reads. For a data message, the payload is parsed into GcmMessage, and a deep link
 * and a text are chosen. On O and later, a channel named after the brand ID is created, and the
 * notification is posted under the stored number, which is then incremented and saved. Each data
 * message also asks a running FulfillmentService to refresh before the base class runs.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.amilink.starter2016.R
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.gcm.GcmJobIntentService
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelJobIntentService : GcmJobIntentService() {

    /**
     * Assigned in onCreate; because it is lateinit, using it before then throws.
     */
    lateinit var prefs: SharedPreferences
    private var notificationCount: Int = 0

    override fun onCreate() {
        super.onCreate()

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    override fun onHandleWork(intent: Intent) {
        val extras = intent.extras
        val messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent)

        Logger.d(logTag, "onHandleIntent:\nintent: " + intent.toString() + "\n\ttype: " + messageType + "\n\textras: " + extras!!.toString())

        // With an empty bundle, nothing here runs, not even the refresh; only the base class
        // handles the work.
        if (!extras.isEmpty) {
            // Send errors and server deletions are logged without posting a notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR == messageType) {
                Logger.e(logTag, "Send error: " + extras.toString())
            }else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED == messageType) {
                Logger.e(logTag, "Deleted messages on server: " + extras.toString())
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE == messageType) {
                val payload = extras.getString("payload")
                // A missing or empty payload makes Gson return null, so no notification is posted,
                // but the log and refresh below still run.
                val gcmMessage = Gson().fromJson(payload, GcmMessage::class.java)

                if(gcmMessage!=null) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    var viewIntentUri: Uri
                    if (gcmMessage != null && gcmMessage?.issueId != -1L) {
                        viewIntentUri = Uri.parse("internal://issue/" + gcmMessage?.issueId)
                    } else {
                        viewIntentUri = Uri.parse("internal://library/open")
                    }
                    // The message text takes priority. Failing that, the issue title is put into
                    // the push_new_issue_message template, e.g. "New: %&" with "Spring" becomes
                    // "New: Spring". If neither exists, the text is null.
                    var contentText: String? = null
                    if (gcmMessage != null) {
                        if (gcmMessage.message != null) {
                            contentText = gcmMessage.message
                        } else if (gcmMessage.issueTitle != null) {
                            // The title replaces the placeholder in either its "%&amp;" or "%&"
                            // form, whichever the resource contains.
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

                    // Request code 0 with no flags returns any existing PendingIntent whose intent
                    // matches by action, data URI and component, so extras are not refreshed for a
                    // repeated link.
                    val contentIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, 0)

                    val mChannel: NotificationChannel?
                    var notificationChannelId: String;
                    // The channel ID is the brand ID with hyphens turned into underscores and then
                    // cut to 30 characters; "my-brand" becomes "my_brand", and a 35-character ID
                    // keeps only its first 30.
                    notificationChannelId = resources.getString(R.string.brand_id);
                    if(notificationChannelId.replace("-","_").length > 30) {
                        notificationChannelId = notificationChannelId.replace("-","_").substring(0,30)
                    }else{
                        notificationChannelId = notificationChannelId.replace("-","_")
                    }

                    /**
                     * add notification builder
                     */
                    val notificationBuilder: NotificationCompat.Builder?

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // This runs on every data message, but Android keeps one channel per ID.
                        // Once the channel exists, later calls do not change its importance, light
                        // or vibration settings.
                        mChannel = NotificationChannel(notificationChannelId, "Notification",
                                NotificationManager.IMPORTANCE_HIGH)
                        // Configure the notification channel.
                        mChannel.enableLights(true)
                        mChannel.lightColor = Color.BLUE
                        mChannel.enableVibration(true)
                        mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                        notificationManager.createNotificationChannel(mChannel)

                    }

                    // The channel ID is passed on every version; NotificationCompat ignores it
                    // below O, where setDefaults supplies light, vibration and sound.
                    notificationBuilder =
                            NotificationCompat.Builder(this,notificationChannelId)
                                    .setSmallIcon(R.drawable.app_icon)
                                    .setContentTitle(resources.getString(R.string.brand_app_name))
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(contentText)).setContentText(contentText)
                                    .setColor(resources.getColor(R.color.brand_color))
                                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS or
                                            NotificationCompat.DEFAULT_VIBRATE or
                                            NotificationCompat.DEFAULT_SOUND)
                                    .setAutoCancel(true)

                    notificationBuilder.setContentIntent(contentIntent)

                    notificationCount = prefs.getInt(notificationNumberKey, 0)
                    // The saved number doubles as the notification ID, so pushes pile up instead
                    // of replacing each other; saved 4 posts ID 4 and stores 5.
                    notificationManager.notify(notificationCount, notificationBuilder.build())

                    val editor = prefs.edit()
                    editor.putInt(notificationNumberKey, ++notificationCount)
                    // commit is synchronous, so the next work item reads the incremented number.
                    editor.commit()
                }

                Logger.d(logTag, "Received message: " + extras.toString())

                // This runs for every data message, even when parsing gave null, and the ?. call
                // skips it when no FulfillmentService instance exists.
                FulfillmentService.getInstance()?.refresh()
            }
        }

        // The base class handling comes after posting and refresh.
        super.onHandleWork(intent)
    }


    /**
     * The names come from WhiteLabelIntentService, so this service writes the same preferences
     * file and counter key as the pre-O service, and the notification IDs continue from one shared
     * count.
     */
    companion object {
        private val logTag = WhiteLabelIntentService::class.java.simpleName
        private val prefsName = WhiteLabelIntentService::class.java.name
        private const val notificationNumberKey = "notificationNumber"
    }
}
