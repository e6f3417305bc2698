/*
 * Holds app-wide settings and shared state as public static fields: server and geocoding URLs,
 * IDs, booking, fare and location values, and GCM constants. Any class can read or overwrite the
 * mutable fields, and their values last only as long as the app process.
 */
package com.evsabex.android.TaxiApplication.Util;

public class Constant {

    public static String REGISTER_API="http://taxiapp.example/webapi/webservice_api.php";
    public static String IMAGE="http://taxiapp.example/webapi/";
    public static String DeviceId = "";
    public static String ADD="http://taxiapp.example/administrator/";
    /**
     * The geocoding URL already carries a query string with radius 3000 and sensor=true.
     */
    public static String GETCOUNTRY ="https://maps.googleapis.com/maps/api/geocode/json?radius=3000&sensor=true";
    public static String gcm_message ="";
    public static String RadioId="";
    public static String Cmpny_RadioId="";

    public static long ttt;
    public static String origin;
    public static String stateCode;
    public static String destination="";
    /**
     * Coordinates start at 0 until some other code sets them.
     */
    public static double lati=0;
    public static double longi=0;


    public static String pickup_date;
    public static String nof_days;
    public static String return_time;
    public static String retun_date;
    public static String BookNow;
    public static String BugSenseID="BUGSENSE_API_KEY";
    public static String fare="";
    /**
     * Defaults to the two-letter country code IN.
     */
    public static String countryCode="IN";
    public static int pasPrice;
    public static int Speed;
    public static String bookingid="";


    public static String noncomName="";
    public static String noncomEmail="";

    public static String rejectstatus="";
    public static String driverid="";
    public static String waitingfare="";
    public static String passDrivId="";
    public static String gcmNotificationMessage="";
    public static String companyUserid="";
    public static String distanceTracker="";
    public static String destlat="";
    public static String destlng="";
    public static String misTotalDis="";

    public static String misfromlat="";
    public static String misfromlng="";

    public static int pasFare,pasBasic;

    /**
     * bookingID, New_bookingID and notifiid are ints starting at 0; pasFare, pasBasic, pasPrice
     * and Speed also default to 0.
     */
    public static int bookingID=0,New_bookingID=0,notifiid=0;


    // Google project id
    public static final String SENDER_ID = "GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "Android GCM";

    public static final String EXTRA_MESSAGE = "message";






}
