/*
 * Receives push messages from Google Cloud Messaging and turns them into booking notifications and
 * cached booking state for the taxi app. The GCM base service calls the callbacks here. onMessage
 * saves the incoming intent and the user's role and company type in static fields, stores some
 * payloads in TaxiDb, and then either calls generateNotification or updates Constant and
 * SharedPreferences. generateNotification reads the integer "notify" field of the JSON payload,
 * together with those static fields, to pick the activity a tapped notification opens.
 * cancelnotify and an inline thread clear notifications about a minute after they are posted.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evsabex.android.TaxiApplication.Company.BookLaterRequest;
import com.evsabex.android.TaxiApplication.Company.FullDayBookLaterRequest;
import com.evsabex.android.TaxiApplication.Company.RideDetails;
import com.evsabex.android.TaxiApplication.Driver.AdvanceBooking;
import com.evsabex.android.TaxiApplication.Driver.BookingRequest;
import com.evsabex.android.TaxiApplication.Driver.FullAdvanceBooking;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.pushnotification.CommonUtilities;
import com.evsabex.pushnotification.ServerUtilities;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every piece of state shared between onMessage and the static generateNotification lives in
 * static fields, so it belongs to the last message handled rather than to a single call.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    /**
     * Assigned on each generateNotification call; cancelnotify and the delayed-cancel thread read
     * it later, so they depend on that method having run first.
     */
    static NotificationManager notificationManager;
    /**
     * Company type from SaveSharedPreference, refreshed on every message; branches treat the value
     * 2 as enough for several company-side notifications.
     */
    static int userType;
    /**
     * The most recent GCM intent; generateNotification reads extras such as "pass_details" and
     * "extraParam" from it, not from a parameter.
     */
    static Intent intent;
    /**
     * Role from SaveSharedPreference, refreshed on every message; branches compare it with 3, 4
     * and 5 to choose a target screen.
     */
    static int userRole;

    public static String mess, details;
    public static long count;
    public static String passdetails;
    public static int id;


    /**
     * The string passed to the base class is the sender id it uses when registering with GCM.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // GCM calls this once registration succeeds; the id is forwarded to
        // ServerUtilities.register with an empty second argument.
        Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, "Your device registred with GCM");
        ServerUtilities.register(context, "", registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // GCM calls this after unregistration; ServerUtilities.unregister receives the old id.
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        ServerUtilities.unregister(context, registrationId);
    }

    @SuppressLint("NewApi")
    @Override
    public void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        // The "details" extra holds the JSON payload that every later step parses; this line is
        // outside the try, so it is not covered by the catch blocks below.
        String message = intent.getExtras().getString("details");
        // Saved statically because generateNotification is static and reads further extras from
        // this intent.
        GCMIntentService.intent = intent;
        // The role and company type are read before dispatch because the branches in
        // generateNotification filter on them.
        userRole = SaveSharedPreference.getUserRole(context);
        userType = SaveSharedPreference.getCompanyType(context);
        CommonUtilities.displayMessage(context, message);
        try {
            int choice = 0;

            // If "notify" is missing or not an integer, getInt throws JSONException, which jumps
            // to the catch below, so the message is neither stored nor shown.
            JSONObject payload = new JSONObject(message);
            choice = payload.getInt("notify");
            // Book-later request. A fresh notifiid is set before generateNotification runs,
            // because that method reuses it as the notification id, the PendingIntent request code
            // and the "ids" extra, and the TaxiDb row is keyed by the same string.
            if (choice == 10) {
                // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
                // negative; it only needs to differ between messages.
                Constant.notifiid = (int) System.currentTimeMillis();
                String passDetails = intent.getExtras().getString("pass_details");
                String extraParam = intent.getExtras().getString("extraParam");
                System.out.println("" + extraParam);
                TaxiDb db = TaxiDb.getInstance(GCMIntentService.this);
                // The row id returned by TaxiDb is narrowed to int and kept in the static id
                // field.
                id = (int) db.insertPassDetails(message, passDetails, "" + Constant.notifiid);
                System.out.println("" + id);
            }
            // Same storage as choice 10 for the full-day request, without reading extraParam.
            if (choice == 12) {
                Constant.notifiid = (int) System.currentTimeMillis();
                String passDetails = intent.getExtras().getString("pass_details");
                TaxiDb db = TaxiDb.getInstance(GCMIntentService.this);
                id = (int) db.insertPassDetails(message, passDetails, "" + Constant.notifiid);
                System.out.println("" + id);
            }
            // A new id is stamped for a book-now request. The local id hides the static field, so
            // the static id keeps its earlier value.
            if (choice == 5) {
                Constant.notifiid = (int) System.currentTimeMillis();
                TaxiDb db = TaxiDb.getInstance(GCMIntentService.this);
                int id = (int) db.BookNowDetails("" + Constant.notifiid);
                System.out.println("" + id);
            }
            // Choices 6, 15, 16 and 24 post no notification and only update shared state; every
            // other parsed choice goes to generateNotification, which may still post nothing if no
            // branch matches the user's role.
            if (message != null && choice != 6 && choice != 15 && choice != 16 && choice != 24) {
                generateNotification(context, message);
            } else {
                if (choice == 5)
                    Constant.gcmNotificationMessage = "yes";
                else if (choice == 15) {
                    // optString returns an empty string when bookId is absent, and that empty
                    // value is stored as well.
                    String bookid = payload.optString("bookId");
                    Constant.bookingid = bookid;
                    // Persisted with commit, which writes synchronously, so the driver booking id
                    // survives the process being killed, unlike the in-memory Constant field.
                    SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("COM_NOW_DRIV_BOOKING_ID", Constant.bookingid);
                    edit.commit();

                } else if (choice == 24) {
                    // optInt yields 0 when new_bookId is absent.
                    int bookid = payload.optInt("new_bookId");
                    Constant.New_bookingID = bookid;
                } else if (choice == 16) {
                    // The whole raw JSON payload is kept, not a single field.
                    Constant.rejectstatus = message;
                    Log.e("gcm_rej_status", "" + Constant.rejectstatus);
                } else {
                    // For a parsed payload with choice 6, booking and fare fields are cached; a
                    // missing numeric field becomes 0 and a missing string becomes "".
                    Constant.gcm_message = message;
                    Constant.bookingID = payload.optInt("bookingId");
                    System.out.println(Constant.bookingID);
                    Constant.pasFare = payload.optInt("fare");
                    Constant.pasBasic = payload.optInt("basic");
                    Constant.pasPrice = payload.optInt("price");
                    Constant.RadioId = payload.optString("radio_talk_id");
                    Constant.Cmpny_RadioId = payload.optString("company_radio_talk_id");

                    // The same values are mirrored into SharedPreferences so they can be read back
                    // after a restart; commit blocks until written.
                    SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt("COM_NOW_PASS_BOOKING_ID", Constant.bookingID);
                    edit.putInt("COM_NOW_PASS_PASS_FARE", Constant.pasFare);
                    edit.putInt("COM_NOW_PASS_BASIC_FARE", Constant.pasBasic);
                    edit.putInt("COM_NOW_PASS_PASS_PRICE", Constant.pasPrice);
                    edit.putString("COM_NOW_PASS_RADIO_ID", Constant.RadioId);
                    edit.putString("COM_NOW_PASS_COMPANY_RAD_ID", Constant.Cmpny_RadioId);
                    edit.commit();
                }
            }
        } catch (JSONException e) {
            // Every failure is only printed; the message is dropped and no retry happens.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getMessage() {
        return mess;
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // gcm_deleted is formatted with the count of deleted messages; unless that text is JSON
        // with a "notify" field, generateNotification finds choice 0 and posts nothing.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        // Only logged and broadcast; no retry is requested here.
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // The result of the base implementation decides whether the GCM library retries;
        // delegating keeps its default.
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        return super.onRecoverableError(context, errorId);
    }


    /**
     * Posts at most a few notifications for one payload. The independent if-blocks for choices 10,
     * 12, 44, 2, 3, 33 and 4 and the first choice-5 block can each fire, followed by one
     * if/else-if chain for choices 5, 11 and 13. Each branch also checks userRole or userType, so
     * a choice whose role test fails posts nothing. It depends on onMessage having set intent,
     * userRole, userType and, for choices 5, 10 and 12, Constant.notifiid first.
     */
    private static void generateNotification(Context context, String message) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on while
        // notifications are posted; the lock is released at the end of this method.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        int choice = 0;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        // The payload is parsed again here; if parsing fails, choice stays 0 and matches no
        // branch.
        try {
            JSONObject payload = new JSONObject(message);
            choice = payload.getInt("notify");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request code comes from Constant.notifiid, so each book-later notification gets its
        // own PendingIntent, and the "ids" extra lets the opened screen find the matching TaxiDb
        // row.
        if (choice == 10) {
            passdetails = intent.getExtras().getString("pass_details");
            Intent notificationIntent = new Intent(context, BookLaterRequest.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("passdetails", passdetails);
            notificationIntent.putExtra("ids", "" + Constant.notifiid);
            notificationIntent.putExtra("type", "GCM");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Constant.notifiid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            // In the Android vibration pattern the first value is a delay and later values
            // alternate on and off: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            // The chain sets the message as both title and text; the notification actually posted
            // comes from the second build() on the next line.
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(Constant.notifiid, builder.build());
        }
        // Same as choice 10, but it opens the full-day request screen.
        if (choice == 12) {
            passdetails = intent.getExtras().getString("pass_details");
            Intent notificationIntent = new Intent(context, FullDayBookLaterRequest.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("passdetails", passdetails);
            notificationIntent.putExtra("ids", "" + Constant.notifiid);
            notificationIntent.putExtra("type", "GCM");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Constant.notifiid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(Constant.notifiid, builder.build());
        }

        // Driver roles 3 and 5. The request code is the fixed value 21, and FLAG_UPDATE_CURRENT
        // rewrites the extras of any earlier PendingIntent with that code, so all such
        // notifications open the newest details.
        if (choice == 44 && (userRole == 3 || userRole == 5)) {
            Intent notificationIntent = new Intent(context, RideNowDriverImd.class);
            notificationIntent.putExtra("details", message);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 21, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            // The id comes from the truncated clock, so successive notifications stack instead of
            // replacing one another.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
        // Role 4 or company type 2 opens the ride details screen, under fixed request code 22.
        if (choice == 2 && (userRole == 4 || userType == 2)) {
            Intent notificationIntent = new Intent(context, RideDetails.class);
            notificationIntent.putExtra("details", message);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 22, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());

        }
        // Driver-side ride-later notice. A clock-based request code keeps each PendingIntent
        // separate.
        if (choice == 3 && (userRole == 3 || userRole == 5)) {
            int id = (int) System.currentTimeMillis();
            String ids = "" + System.currentTimeMillis();
            Intent notificationIntent = new Intent(context, RideNowDriverLater.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("type", "ttt");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            // The id is the last three digits of a second clock read: for a timestamp ending in
            // 98765 the substring is "765", so the id is 765. Ids therefore fall in 0 to 999 and
            // can collide.
            notificationManager.notify(Integer.parseInt(ids.substring(ids.length() - 3, ids.length())), builder.build());
        }
        // Choice 33 is handled exactly like choice 3, opening the same screen with the same "type"
        // extra.
        if (choice == 33 && (userRole == 3 || userRole == 5)) {
            int id = (int) System.currentTimeMillis();
            String ids = "" + System.currentTimeMillis();
            Intent notificationIntent = new Intent(context, RideNowDriverLater.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("type", "ttt");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(Integer.parseInt(ids.substring(ids.length() - 3, ids.length())), builder.build());
        }
        // Passenger-side later pickup for role 4 or company type 2, with "type" set to "1" and the
        // same three-digit id scheme.
        if (choice == 4 && (userRole == 4 || userType == 2)) {
            int id = (int) System.currentTimeMillis();
            String ids = "" + System.currentTimeMillis();
            Intent notificationIntent = new Intent(context, RideGuestLaterPick.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("type", "1");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(Integer.parseInt(ids.substring(ids.length() - 3, ids.length())), builder.build());
        }
        // When userType is 2, this block and the next both match. They use the same notifiid, so
        // the second notify replaces the first, and each one starts its own one-minute cancel.
        if (choice == 5 && (userRole == 3 || userType == 2)) {
            Intent notificationIntent = new Intent(context, BookingRequest.class);
            notificationIntent.putExtra("details", message);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 26, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(Constant.notifiid, builder.build());
            // A thread is started that removes this booking request after about a minute and
            // clears Constant.gcmNotificationMessage.
            cancelnotify(Constant.notifiid);

        }
        // From here on one if/else-if chain runs, so at most one of its branches fires for a
        // payload.
        if (choice == 5 && (userRole == 5 || userType == 2)) {
            Intent notificationIntent = new Intent(context, BookingRequest.class);
            notificationIntent.putExtra("details", message);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 24, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(Constant.notifiid, builder.build());
            cancelnotify(Constant.notifiid);
        } else if (choice == 11 && (userRole == 4 || userType == 2)) {
            passdetails = intent.getExtras().getString("extraParam");
            Intent notificationIntent = new Intent(context, ConfirmBookNow.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("extraParam", passdetails);
            notificationIntent.putExtra("type", "Gcm");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 28, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify(0, builder.build());
        } else if (choice == 11 && (userRole == 3)) {
            String passdetails = intent.getExtras().getString("extraParam");
            Intent notificationIntent = new Intent(context, AdvanceBooking.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("passdetails", passdetails);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 29, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } else if (choice == 11 && userRole == 5) {
            String passdetails = intent.getExtras().getString("extraParam");
            Intent notificationIntent = new Intent(context, AdvanceBooking.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("passdetails", passdetails);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 30, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } else if (choice == 13 && (userRole == 4 || userType == 2)) {
            passdetails = intent.getExtras().getString("extraParam");
            Intent notificationIntent = new Intent(context, FullConfirmBooking.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("passdetails", passdetails);
            notificationIntent.putExtra("type", "Gcm");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 32, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } else if (choice == 13 && (userRole == 5 || userRole == 3)) {
            passdetails = intent.getExtras().getString("extraParam");
            Intent notificationIntent = new Intent(context, FullAdvanceBooking.class);
            notificationIntent.putExtra("details", message);
            notificationIntent.putExtra("passdetails", passdetails);
            notificationIntent.putExtra("type", "Gcm");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 32, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setAutoCancel(true);
            builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            builder.setContentTitle(message).setSmallIcon(icon).setContentText(message).setContentIntent(pendingIntent).setAutoCancel(true).build();
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
        // Runs alongside the choice-5 blocks above; it cancels id 0, the id used by the choice-11
        // confirmation, not the booking-request id.
        if (choice == 5 && (userRole == 5 || userRole == 3)) {
            // clears notification 0 after one minute
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            // Nothing else holds this anonymous Runnable to notify it, so the
                            // timed wait serves as a pause of about one minute; an interrupt skips
                            // the cancel.
                            wait(60000);
                            notificationManager.cancel(0);
                            Constant.gcmNotificationMessage = "";
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }

        // The wake lock covers only the posting; the delayed-cancel threads run after it has been
        // released.
        wakeLock.release();
    }

    // Cancels the given notification after one minute.
    private static void cancelnotify(final int notificationId) {
        // Relies on notificationManager having been set by generateNotification, which is the only
        // caller shown here.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (this) {
                        // A timed wait on a lock no other code signals, so it acts as a one-minute
                        // sleep; an interrupt ends it early without cancelling.
                        wait(60000);
                        notificationManager.cancel(notificationId);
                        // Reset together with the cancel, so a non-empty value means a
                        // booking-request notification posted within the last minute.
                        Constant.gcmNotificationMessage = "";
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
