/*
 * Keeps taxi journey reminders and notification records in a local SQLite database, and schedules
 * reminder alarms again from them. One shared instance, made through getInstance, owns the helper
 * that creates the four tables on first open. Each method fetches the database from that helper,
 * and the static mDB field only holds the last handle. Insert methods turn values into
 * ContentValues rows and return the new row id. Delete methods remove rows by id or notify id, and
 * readers return either a filled JourneyDetails or a Cursor the caller closes. The two
 * reinitialise methods walk the stored reminders, delete the ones whose time has passed, and set
 * RTC_WAKEUP broadcasts to BootReceiver a fixed number of minutes before each pickup or set time.
 */
package com.evsabex.android.TaxiApplication.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.BootReceiver;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TaxiDb {

    /**
     * The one instance that getInstance hands out; it stays null until the first call.
     */
    private static TaxiDb instance_one;
    /**
     * Last handle taken from the helper; every method sets it again before use, so none relies on
     * a value left by another.
     */
    private static SQLiteDatabase mDB;
    private static final String DATABASE_NAME = "TaxiDB";
    private static final int DATABASE_VERSION = 1;
    /**
     * Spelled as stored; getAlarmDetails writes this name literally in its SQL, so renaming the
     * table means changing that query as well.
     */
    private static final String PASSENGER_TABLE = "PassangerTable";
    private static final String PDETAILS = "Pdetails";
    private static final String DROP_ADD = "dropAddress";
    private static final String PICKUP_ADD = "pickupadd";
    private static final String KEY = "id";
    private static final String VEHICLE_TYPE = "vehicle_type";
    private static final String BOOKNOWDT = "BookNow_Details";
    private static final String PASSANGER_NO = "noofpassenger";
    private static final String PASSANGER_MOB_NUM = "passmobile_no";
    private static final String PASSANGER_NAME = "pass_name";
    private static final String PASS_IMAGE = "pass_image";
    private static final String PASS_RADIO_ID = "pass_radio_id";
    private static final String PASSDETAILS = "passdetails";
    private static final String MESSAGE = "message";
    private static final String NOTIFY_ID = "notifyid";
    /**
     * Context from the first getInstance call; the reinitialise methods use it for the alarm
     * service, the intents, the pending intents and the toast.
     */
    private static Context context;
    /**
     * Helper for the single database file, built once in the constructor.
     */
    private static Wid_database DBHelper;
    private static final String MODE = "mode";
    private static final String BRAND = "brand";
    private static final String DRIVER_MOBILE_NO = "driver_mobile_no";
    private static final String DRIVER_NAME = "driver_name";
    private static final String ADV_PAYMENT = "adv_payment";
    private static final String BOOK_ID = "book_id";
    private static final String FRLATITUDE = "frlatitude";
    private static final String FRLONGITUDE = "frlongitude";
    private static final String TOLATITUDE = "tolatitude";
    private static final String TOLONGITUDE = "tolongitude";
    private static final String PICKUP_Date = "pickupdate";
    private static final String PAYMENT_MTHD = "payment_method";
    private static final String PRICE = "price";
    private static final String PICKUP_TIME = "pickuptime";
    private static final String FROM_LOCATION = "origin";
    private static final String TO_LOCATION = "destination";
    private static final String DRIVER_ID = "driverId";
    private static final String DRIVER_IMAGE = "driver_image";
    private static final String PASS_ID = "passId";
    private static final String RETURN_DATE = "return_date";
    private static final String RETURN_TIME = "return_time";
    private static final String COMPANY_NO = "company_no";
    private static final String PASSANGER_EMAIL = "pass_email";
    private static final String NO_DAYS = "no_days";
    private static final String VEHICLE_IMAGE = "vehicle_image";
    private static final String PLATE_NO = "plate_no";
    private static final String COMPANY_RADIO_ID = "company_radio_id";
    private static final String VEHICLE_RADIO_ID = "vehicle_radio_id";
    private static final String DRIVER_RADIO_ID = "driver_radio_id";
    /**
     * Column name shared by PassangerTable and the non-commercial alarm table; in PassangerTable
     * it picks the date format and the extras when alarms are rebuilt.
     */
    private static final String ALARM_TYPE = "alarm_type";

    /**
     * One row per non-commercial reminder. non_com_alarm_reinitialise reads these rows by
     * position, so the column order in CREATE_TABLE_NON_COM_ALARM matters.
     */
    private static final String NON_COMMERCIAL_ALARM_TABLE = "non_commercial_alarm_table";
    private static final String ALARM_MESSAGE = "alarm_message";
    private static final String ALARM_PIC_TIME = "alarm_pic_time";
    private static final String ALARM_PIC_DATE = "alarm_pic_date";
    private static final String ALARM_DURATION = "alarm_duration";
    private static final String ALARM_IS_LAST = "alarm_is_last";

    /**
     * Private, so instances come only from getInstance.
     */
    private TaxiDb(Context ctx) {

        context = ctx;
        DBHelper = new Wid_database(context);
    }

    /**
     * synchronized so that two threads making the first call at once cannot each build an
     * instance. The Context from the first call is the one kept; ctx on later calls is ignored.
     */
    public static synchronized TaxiDb getInstance(Context ctx) {

        if (instance_one == null) {

            instance_one = new TaxiDb(ctx);

        }

        return instance_one;
    }

    /**
     * Maps a JourneyDetails onto one PassangerTable row and returns its id. Fields written as "" +
     * value are stored as text, so a null getter result becomes the string "null". The others go
     * in as the getter returns them, and a null stays SQL NULL. insert returns -1 when SQLite
     * rejects the row, while an exception thrown here is printed and leaves 0. Columns not listed,
     * such as passId, frlatitude and driver_radio_id, stay NULL.
     */
    public long insertPassangerReminder(JourneyDetails journey) {

        long rowID = 0;
        mDB = DBHelper.getWritableDatabase();
        try {


            ContentValues values = new ContentValues();
            values.put(PICKUP_ADD, "" + journey.getPickUpaddress());
            values.put(VEHICLE_TYPE, "" + journey.getTypeOfVehicle());
            values.put(MODE, "" + journey.getMode());
            values.put(BRAND, "" + journey.getBrand_name());
            values.put(DRIVER_MOBILE_NO, "" + journey.getDriverNo());
            values.put(ADV_PAYMENT, "" + journey.getAdvance_payment());
            values.put(PAYMENT_MTHD, "" + journey.getMethodofpayment());
            values.put(DROP_ADD, "" + journey.getDropAddress());
            values.put(PICKUP_TIME, "" + journey.getPickupTime());
            values.put(FROM_LOCATION, "" + journey.getOrigin());
            values.put(TO_LOCATION, "" + journey.getDesination());
            values.put(BOOK_ID, "" + journey.getBookid());
            // The driverId column receives the vehicle id; getAlarmDetails reads column 27, which
            // is driverId, back into setVehicleId, so both sides agree.
            values.put(DRIVER_ID, journey.getVehicleId());
            values.put(PICKUP_Date, journey.getPickupdate());
            values.put(PASSANGER_EMAIL, journey.getPass_email());
            values.put(PRICE, journey.getPrice());
            values.put(COMPANY_NO, journey.getCompanyNo());
            values.put(PLATE_NO, journey.getPlateNo());
            values.put(DRIVER_NAME, journey.getDriverName());
            values.put(DRIVER_IMAGE, journey.getDriverImg());
            values.put(PASS_IMAGE, journey.getPass_imgurl());
            values.put(RETURN_DATE, journey.getRetrunDate());
            values.put(RETURN_TIME, journey.getReturnTime());

            values.put(PASSANGER_NO, journey.getNoofPass());
            values.put(PASSANGER_NAME, journey.getPass_name());
            values.put(PASSANGER_MOB_NUM, journey.getPass_mobile_no());
            values.put(VEHICLE_IMAGE, journey.getVehicleImg());
            values.put(NO_DAYS, journey.getNoofDays());
            values.put(COMPANY_RADIO_ID, journey.getCompany_radio_id());
            values.put(VEHICLE_RADIO_ID, journey.getVehilce_radio_id());
            values.put(ALARM_TYPE, journey.getAlarmType());
            values.put(PASS_RADIO_ID, journey.getPassRadioID());

            rowID = mDB.insert(PASSENGER_TABLE, null, values);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return rowID;
    }

    /**
     * Adds a Pdetails row. All three values pass through "" +, so a null argument is stored as the
     * text "null". Returns the row id, -1 from a rejected insert, or 0 after a caught exception.
     */
    public long insertPassDetails(String Message, String PassDetail, String notify_id) {

        long rowID = 0;
        mDB = DBHelper.getWritableDatabase();
        try {


            ContentValues values = new ContentValues();
            values.put(PASSDETAILS, "" + PassDetail);
            values.put(MESSAGE, "" + Message);
            values.put(NOTIFY_ID, "" + notify_id);
            rowID = mDB.insert(PDETAILS, null, values);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return rowID;
    }

    /**
     * Stores one reminder for non_com_alarm_reinitialise to rebuild. alarmPicDate and alarmPicTime
     * together must parse as MM/dd/yyyy hh:mm a. alarmDuration must be a whole number from 0 to 3
     * naming which reminder this is, or no alarm is set later. alarmIsLast is stored, but the
     * rebuild sets LastAlarm from a duration of 3 and does not read it.
     */
    public long insert_Non_Com_Alarm_Details(String alarmType, String alarmMessage, String alarmPicDate, String alarmPicTime, String alarmDuration, String alarmIsLast) {

        long rowID = 0;
        mDB = DBHelper.getWritableDatabase();
        try {


            ContentValues values = new ContentValues();
            values.put(ALARM_TYPE, "" + alarmType);
            values.put(ALARM_MESSAGE, "" + alarmMessage);
            values.put(ALARM_PIC_TIME, "" + alarmPicTime);
            values.put(ALARM_PIC_DATE, "" + alarmPicDate);
            values.put(ALARM_DURATION, "" + alarmDuration);
            values.put(ALARM_IS_LAST, "" + alarmIsLast);

            rowID = mDB.insert(NON_COMMERCIAL_ALARM_TABLE, null, values);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return rowID;
    }

    /**
     * Records a notify id in BookNow_Details; getBookNowDetails lists these rows and
     * deleatBookingids removes them by the same id.
     */
    public long BookNowDetails(String notify_id) {

        long rowID = 0;
        mDB = DBHelper.getWritableDatabase();
        try {


            ContentValues values = new ContentValues();
            values.put(NOTIFY_ID, "" + notify_id);
            rowID = mDB.insert(BOOKNOWDT, null, values);

        } catch (Exception e) {

            e.printStackTrace();

        }

        return rowID;
    }

    /**
     * Removes the PassangerTable row with this primary key and reports whether any row went.
     * reintializeAlarm also calls it for bookings whose pickup has passed.
     */
    public boolean deleat(int rowID) {
        mDB = DBHelper.getWritableDatabase();
        String where = KEY + "=" + rowID;

        return mDB.delete(PASSENGER_TABLE, where, null) > 0;
    }

    /**
     * Matches the primary key, unlike deleatPdetails2, which matches the notify id.
     */
    public boolean deleatPdetails(int rowID) {
        mDB = DBHelper.getWritableDatabase();
        String where = KEY + "=" + rowID;

        return mDB.delete(PDETAILS, where, null) > 0;
    }

    /**
     * The int is written bare into the clause and compared with the notify id text stored by
     * insertPassDetails. SQLite turns the number into text for a TEXT column, so a stored "7"
     * matches 7, but a stored "07" does not.
     */
    public boolean deleatPdetails2(int rowID) {
        mDB = DBHelper.getWritableDatabase();
        String where = NOTIFY_ID + "=" + rowID;

        return mDB.delete(PDETAILS, where, null) > 0;
    }

    /**
     * Same notify-id matching as deleatPdetails2, on BookNow_Details; returns true when at least
     * one row was removed.
     */
    public boolean deleatBookingids(int rowID) {
        mDB = DBHelper.getWritableDatabase();
        String where = NOTIFY_ID + "=" + rowID;

        return mDB.delete(BOOKNOWDT, where, null) > 0;
    }


    /**
     * Loads one PassangerTable row into a new JourneyDetails. Most fields are found by column name
     * and a few by fixed position. When no row has this id, the object comes back with nothing
     * set. An exception while reading is printed, and the fields set so far are kept.
     */
    public JourneyDetails getAlarmDetails(long rowId) {
        JourneyDetails details = new JourneyDetails();
        mDB = DBHelper.getWritableDatabase();
        // The id is quoted, but the column is an INTEGER PRIMARY KEY, so SQLite compares '5' as
        // the number 5 and the match still holds.
        String query = "SELECT * FROM PassangerTable WHERE id='" + rowId + "';";

        Cursor cursor = mDB.rawQuery(query, null);
        int count = cursor.getCount();

        System.out.println(count);

        if (cursor.moveToFirst()) {

            try {

                details.setDriverNo(cursor.getString(cursor.getColumnIndex(DRIVER_MOBILE_NO)));

                details.setTypeOfVehicle(cursor.getString(cursor.getColumnIndex(VEHICLE_TYPE)));
                details.setMode(cursor.getString(cursor.getColumnIndex(MODE)));
                details.setBrand_name(cursor.getString(cursor.getColumnIndex(BRAND)));

                details.setPickUpaddress(cursor.getString(cursor.getColumnIndex(PICKUP_ADD)));
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                // where its neighbours get -1 from getColumnIndex.
                details.setDropAddress(cursor.getString(cursor.getColumnIndexOrThrow(DROP_ADD)));

                details.setPickupdate(cursor.getString(cursor.getColumnIndex(PICKUP_Date)));
                // Positional reads rely on the exact column order in CREATE_TABLE_PASSENGER. The bare
                // " TEXT," after vehicle_image creates an extra column at position 8. So 12 is
                // adv_payment, 13 book_id, 18 payment_method, 24 origin, 26 destination and 27
                // driverId. Adding, removing or reordering any column before these shifts them.
                details.setBookid(cursor.getString(13));
                details.setAdvance_payment(cursor.getString(12));
                details.setMethodofpayment(cursor.getString(18));

                details.setPickupTime(cursor.getString(cursor.getColumnIndex(PICKUP_TIME)));
                details.setOrigin(cursor.getString(24));
                details.setDesination(cursor.getString(26));
                details.setVehicleId(cursor.getString(27));
                details.setPrice(cursor.getString(cursor.getColumnIndex(PRICE)));
                // Index 4 is company_no. It lies before the extra column at 8, so it moves only if
                // the first four columns change.
                details.setCompanyNo(cursor.getString(4));
                details.setPass_email(cursor.getString(cursor.getColumnIndex(PASSANGER_EMAIL)));
                details.setPlateNo(cursor.getString(cursor.getColumnIndex(PLATE_NO)));
                details.setDriverName(cursor.getString(cursor.getColumnIndex(DRIVER_NAME)));
                details.setDriverImg(cursor.getString(cursor.getColumnIndex(DRIVER_IMAGE)));
                details.setPass_imgurl(cursor.getString(cursor.getColumnIndex(PASS_IMAGE)));
                details.setRetrunDate(cursor.getString(cursor.getColumnIndex(RETURN_DATE)));
                details.setReturnTime(cursor.getString(cursor.getColumnIndex(RETURN_TIME)));
                details.setNoofpassenger(cursor.getString(cursor.getColumnIndex(PASSANGER_NO)));
                details.setPass_name(cursor.getString(cursor.getColumnIndex(PASSANGER_NAME)));
                details.setPass_mobile_no(cursor.getString(cursor.getColumnIndex(PASSANGER_MOB_NUM)));
                details.setVehicleImg(cursor.getString(cursor.getColumnIndex(VEHICLE_IMAGE)));
                details.setNoofDays(cursor.getString(cursor.getColumnIndex(NO_DAYS)));
                details.setCompany_radio_id(cursor.getString(cursor.getColumnIndex(COMPANY_RADIO_ID)));
                details.setVehilce_radio_id(cursor.getString(cursor.getColumnIndex(VEHICLE_RADIO_ID)));
                details.setAlarmType(cursor.getString(cursor.getColumnIndex(ALARM_TYPE)));
                details.setPassRadioID(cursor.getString(cursor.getColumnIndex(PASS_RADIO_ID)));


                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return details;

    }

    /**
     * Returns a cursor over every Pdetails row with id, passdetails, message and notifyid, in that
     * column order; the caller reads it and closes it.
     */
    public Cursor getAllContacts() {

        mDB = DBHelper.getWritableDatabase();
        return mDB.query(Wid_database.PDETAILS, new String[]{
                        KEY, PASSDETAILS, MESSAGE, NOTIFY_ID},
                null,
                null,
                null, null, null
        );
    }

    /**
     * Wid_database.NOTIFYCARDRIVERS names the same table as BOOKNOWDT, so this lists each notify
     * id that BookNowDetails stored, with its row id.
     */
    public Cursor getBookNowDetails() {

        mDB = DBHelper.getWritableDatabase();
        return mDB.query(Wid_database.NOTIFYCARDRIVERS, new String[]{
                        KEY, NOTIFY_ID},
                null,
                null,
                null, null, null
        );
    }

    /**
     * Reads only the first row the query returns: its pass details, message and row id. An empty
     * table gives a fresh object with none of these set.
     */
    public JourneyDetails getPDetails() {
        JourneyDetails details = new JourneyDetails();

        mDB = DBHelper.getWritableDatabase();
        String query = "SELECT * FROM " + Wid_database.PDETAILS + ";";

        Cursor cursor = mDB.rawQuery(query, null);
        int count = cursor.getCount();

        System.out.println(count);

        if (cursor.moveToFirst()) {

            try {
                details.setPassDetails(cursor.getString(cursor.getColumnIndex(PASSDETAILS)));
                details.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGE)));
                details.setRowId(cursor.getInt(cursor.getColumnIndex(KEY)));
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return details;
    }

    /**
     * Schedules again the reminder alarms of each PassangerTable row. A row whose pickup moment
     * has passed is deleted. A future row gets up to four broadcasts to BootReceiver, each
     * carrying the row id, type, reminder index and radio ids. A row that fails to parse or read
     * is printed and skipped, and the loop goes on to the next.
     */
    public void reintializeAlarm() {
        mDB = DBHelper.getReadableDatabase();
        String query = "SELECT * FROM " + Wid_database.PASSENGER_TABLE + ";";
        Cursor cursor = mDB.rawQuery(query, null);


        if (cursor != null && cursor.moveToFirst()) {

            // Locale.US makes the "a" field read AM and PM whatever the device language; times are
            // taken in the device's default zone.
            SimpleDateFormat monthFirst = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
            monthFirst.setTimeZone(TimeZone.getDefault());

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            do {

                try {

                    // Column 0 is the id primary key in every table here.
                    int id = cursor.getInt(0);
                    // Each row has its own type and its own Intent, so no extra of one row (such as
                    // LastAlarm) carries into the next; within a row the passes reuse it.
                    String typ = cursor.getString(cursor.getColumnIndex("alarm_type"));
                    Intent intent = new Intent(context, BootReceiver.class);
                    intent.setAction("ALARM");
                    intent.putExtra("type", typ);

                    // Positions 21 and 23 are pickupdate and pickuptime, counted with the extra
                    // column at 8; they shift if any column before them changes.
                    String pickupDate = cursor.getString(21);
                    String pickUpTime = cursor.getString(23);


                    Date d = null;
                    // Types 3 and 4 store the date day first, and the others month first. So a
                    // date starting 05/03 means the fifth of the third month for type 3, and the
                    // third of the fifth month for type 1. A null type takes the month-first
                    // branch.
                    if (typ != null && (typ.equals("3") || typ.equals("4"))) {
                        SimpleDateFormat dayFirst = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
                        dayFirst.setTimeZone(TimeZone.getDefault());
                        d = dayFirst.parse(pickupDate + " " + pickUpTime);
                    } else {
                        d = monthFirst.parse(pickupDate + " " + pickUpTime);
                    }


                    long mills = System.currentTimeMillis();
                    long time = d.getTime();
                    System.out.println("current time = " + mills + " pickuptime = " + time);

                    // A pickup moment that has already passed removes the whole row, so the next
                    // run does not see it again.
                    if (System.currentTimeMillis() > d.getTime()) {
                        deleat(id);
                    } else {
                        // reminders 60, 45, 30 and 15 minutes before pickup
                        for (int i = 0; i < 4; i++) {

                            // Offsets run from 3,600,000 ms on pass 0 down to 900,000 ms on pass
                            // 3; the int products fit well within range.
                            long min = 0;

                            switch (i) {

                                case 0:

                                    min = 1000 * 60 * 60;
                                    intent.putExtra("Duration", 0);

                                    break;

                                case 1:

                                    intent.putExtra("Duration", 1);
                                    min = 1000 * 60 * 45;
                                    break;

                                case 2:

                                    intent.putExtra("Duration", 2);
                                    min = 1000 * 60 * 30;

                                    break;

                                case 3:

                                    min = 1000 * 60 * 15;

                                    intent.putExtra("Duration", 3);
                                    // Only the 15-minute pass adds LastAlarm. Because each pass
                                    // sends its own copy and this is the final pass, the earlier
                                    // copies never carry it.
                                    intent.putExtra("LastAlarm", true);

                                    break;
                                default:
                                    break;

                            }


                            // RowID goes in as a long here, while non_com_alarm_reinitialise puts
                            // it as an int; a receiver reading a Bundle must use the matching
                            // getter, or it gets the default.
                            intent.putExtra("RowID", (long) id);


                            String compid = cursor.getString(cursor.getColumnIndex(COMPANY_RADIO_ID));
                            String vehradid = cursor.getString(cursor.getColumnIndex(VEHICLE_RADIO_ID));
                            intent.putExtra("CompRadioID", compid);
                            intent.putExtra("vehradioid", vehradid);


                            // Types 1 and 4 also carry the passenger's radio id. A null type,
                            // which the date branch lets through, throws here; the outer catch
                            // handles it, so that row gets no alarm.
                            if (typ.equals("1") || typ.equals("4")) {

                                String passRadioId = cursor.getString(cursor.getColumnIndex(TaxiDb.PASS_RADIO_ID));
                                intent.putExtra("passRadioId", passRadioId);

                            }


                            // The request code comes from the clock, the row and the pass, so that each
                            // alarm gets its own PendingIntent and FLAG_CANCEL_CURRENT cancels none
                            // set here; each gets a copy of the intent as it stands at this pass.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() + 4 * id + i, new Intent(intent), PendingIntent.FLAG_CANCEL_CURRENT);


                            try {
                                long dt = d.getTime();
                                // An alarm is set only when more than its offset remains before
                                // pickup. With pickup at 10:00 AM and a run at 9:20 AM, 40 minutes
                                // remain. The 60- and 45-minute passes are skipped, and alarms
                                // fire at 9:30 and 9:45.
                                if ((dt - System.currentTimeMillis()) > min) {

                                    // set takes an absolute wall-clock time in ms; RTC_WAKEUP
                                    // wakes the device for it, and newer Android releases may
                                    // deliver it late to batch alarms.
                                    alarmMgr.set(AlarmManager.RTC_WAKEUP, d.getTime() - min, pendingIntent);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }


                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());

            cursor.close();

        }

        // Shown after every run, including when the table is empty; Toast.makeText needs a Looper
        // on the calling thread.
        Toast.makeText(context, "Taxidb is ended", Toast.LENGTH_SHORT).show();

    }

    /**
     * Rebuilds non-commercial reminders the same way. Expired rows are deleted, and each future
     * row, which holds one of a booking's four reminders, gets its own alarm again.
     */
    public void non_com_alarm_reinitialise() {


        // Readable handle for the scan; rows to delete go through a writable handle fetched inside
        // the loop.
        mDB = DBHelper.getReadableDatabase();
        String query = "SELECT * FROM " + NON_COMMERCIAL_ALARM_TABLE + ";";

        Cursor cursor = mDB.rawQuery(query, null);


        if (cursor != null && cursor.moveToFirst()) {

            // One month-first format serves every row here; no type switches these rows to day
            // first.
            SimpleDateFormat monthFirst = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
            monthFirst.setTimeZone(TimeZone.getDefault());


            do {

                try {

                    int id = cursor.getInt(0);


                    // Read by position in CREATE_TABLE_NON_COM_ALARM order: 1 alarm_type, 2
                    // alarm_message, 3 alarm_pic_time, 4 alarm_pic_date, 5 alarm_duration.
                    String pic_date = cursor.getString(4);
                    String pic_time = cursor.getString(3);
                    String msg = cursor.getString(2);
                    String type = cursor.getString(1);


                    Date d = null;
                    // A date or time stored as the text "null" by the insert fails here; the
                    // ParseException is printed by the outer catch and the row is skipped.
                    d = monthFirst.parse(pic_date + " " + pic_time);


                    // A set time that has passed deletes the row by the key read from column 0, so
                    // it is not rebuilt again.
                    if (System.currentTimeMillis() > d.getTime()) {
                        mDB = DBHelper.getWritableDatabase();
                        mDB.delete(NON_COMMERCIAL_ALARM_TABLE, KEY + "=" + id, null);
                    } else {
                        try {


                            String time2 = pic_date + " " + pic_time;
                            d = monthFirst.parse(time2);
                            System.out.println(d);

                        } catch (ParseException e) {

                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }


                        // A fresh Intent per row, so extras from one row do not carry into the
                        // next.
                        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        Intent intent = new Intent(context, BootReceiver.class);
                        intent.setAction("ALARM");
                        intent.putExtra("type", type);
                        long min = 0;
                        intent.putExtra("RowID", id);
                        // The stored message travels with the broadcast as the msg extra.
                        intent.putExtra("msg", msg);

                        // the row's own reminder (alarm_duration 0..3): 60, 45, 30 or 15 minutes
                        // before the set time
                        for (int i = 0; i < 4; i++) {
                            // alarm_duration is parsed on every pass. A value that is not a number
                            // throws NumberFormatException, which the outer catch prints, so the
                            // row gets no alarm. A value outside 0 to 3 matches no pass and sets
                            // nothing.
                            if (i != Integer.parseInt(cursor.getString(5))) {
                                continue;
                            }
                            switch (i) {

                                case 0:
                                    intent.putExtra("Duration", 0);
                                    min = 1000 * 60 * 60;

                                    break;

                                case 1:

                                    intent.putExtra("Duration", 1);
                                    min = 1000 * 60 * 45;
                                    break;

                                case 2:

                                    intent.putExtra("Duration", 2);
                                    min = 1000 * 60 * 30;

                                    break;

                                case 3:

                                    min = 1000 * 60 * 15;
                                    intent.putExtra("Duration", 3);
                                    boolean islast = true;

                                    intent.putExtra("LastAlarm", islast);
                                    break;
                            }


                            // One alarm per row: the row id keeps the request codes of rows set in
                            // the same millisecond apart.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() + id, intent, PendingIntent.FLAG_CANCEL_CURRENT);


                            try {
                                // Example: alarm_duration 2, set time 6:00 PM, run at 5:00 PM. 60
                                // minutes remain, more than 30, so one alarm fires at 5:30 PM. A
                                // run at 5:45 PM sets nothing, and the row stays until its time
                                // passes.
                                if (((d.getTime() - System.currentTimeMillis()) > min)) {
                                    alarmMgr.set(AlarmManager.RTC_WAKEUP, d.getTime() - min, pendingIntent);
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }


                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());

            cursor.close();

        }
    }

    /**
     * Creates the four tables the first time the database file is opened. The helper opens the
     * file only on the first getReadableDatabase or getWritableDatabase call.
     */
    private static class Wid_database extends SQLiteOpenHelper {

        /**
         * Same values as the outer PASSENGER_TABLE, BOOKNOWDT and PDETAILS; the methods mix the
         * two sets, so they must stay equal.
         */
        private static final String PASSENGER_TABLE = "PassangerTable";
        private static final String NOTIFYCARDRIVERS = "BookNow_Details";
        private static final String PDETAILS = "Pdetails";

        /**
         * The positional reads in getAlarmDetails and reintializeAlarm depend on this column
         * order, so inserting a column before index 27 moves what they read.
         */
        private static final String CREATE_TABLE_PASSENGER = "Create table "
                + PASSENGER_TABLE
                + "("
                + KEY
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DRIVER_NAME + " TEXT ,"
                + DRIVER_MOBILE_NO + " TEXT,"
                + VEHICLE_TYPE + " TEXT,"
                + COMPANY_NO + " TEXT,"
                + DRIVER_IMAGE + " TEXT,"
                + PASS_IMAGE + " TEXT,"
                + VEHICLE_IMAGE + " TEXT, TEXT,"
                + MODE + " TEXT,"
                + BRAND + " TEXT,"
                + PASSANGER_NO + " TEXT,"
                + ADV_PAYMENT + " TEXT,"
                + BOOK_ID + " TEXT,"
                + FRLATITUDE + " TEXT,"
                + FRLONGITUDE + " TEXT,"


                + TOLATITUDE + " TEXT,"
                + TOLONGITUDE + " TEXT,"

                + PAYMENT_MTHD + " TEXT,"
                + PICKUP_ADD + " TEXT,"

                + DROP_ADD + " TEXT,"
                + PICKUP_Date + " TEXT,"
                + PLATE_NO + " TEXT,"
                + PICKUP_TIME + " TEXT,"
                + FROM_LOCATION + " TEXT,"
                + PASSANGER_EMAIL + " TEXT,"
                + TO_LOCATION + " TEXT,"
                + DRIVER_ID + " TEXT,"
                + PRICE + " TEXT,"
                + PASS_ID + " INTEGER,"

                + RETURN_DATE + " TEXT,"
                + RETURN_TIME + " TEXT,"
                + PASSANGER_NAME + " TEXT,"
                + PASSANGER_MOB_NUM + " TEXT,"
                + NO_DAYS + " TEXT,"

                + COMPANY_RADIO_ID + " TEXT,"
                + VEHICLE_RADIO_ID + " TEXT,"
                + DRIVER_RADIO_ID + " TEXT,"

                + ALARM_TYPE + " TEXT,"
                + PASS_RADIO_ID + " TEXT);";
        /**
         * BookNow_Details holds only a key and a notify id per row.
         */
        private static final String NOTIFY_CAR_DRIVER = "Create table "
                + NOTIFYCARDRIVERS
                + "("
                + KEY
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NOTIFY_ID + " TEXT );";

        /**
         * Pdetails column order is message, notifyid, passdetails; the readers here find them by
         * name.
         */
        private static final String CREATE_TABLE_PDETAILS = "Create table "
                + PDETAILS
                + "("
                + KEY
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MESSAGE + " TEXT ,"
                + NOTIFY_ID + " TEXT ,"
                + PASSDETAILS + " TEXT );";

        /**
         * Columns 1 alarm_type to 6 alarm_is_last, matching the indexes non_com_alarm_reinitialise
         * reads.
         */
        private static final String CREATE_TABLE_NON_COM_ALARM = "Create table "
                + NON_COMMERCIAL_ALARM_TABLE
                + "("
                + KEY
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ALARM_TYPE + " TEXT ,"
                + ALARM_MESSAGE + " TEXT ,"
                + ALARM_PIC_TIME + " TEXT ,"
                + ALARM_PIC_DATE + " TEXT ,"
                + ALARM_DURATION + " TEXT ,"
                + ALARM_IS_LAST + " TEXT );";

        public Wid_database(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves
            // no half-built schema.
            db.execSQL(CREATE_TABLE_PASSENGER);

            db.execSQL(CREATE_TABLE_PDETAILS);
            db.execSQL(NOTIFY_CAR_DRIVER);
            db.execSQL(CREATE_TABLE_NON_COM_ALARM);
        }

        /**
         * Left empty, so raising DATABASE_VERSION migrates and drops nothing. Because onCreate
         * runs only for a new file, existing installs keep their old tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        }
    }


}
