/*
 * Opens a private SQLite database when constructed and keeps the handle in a static field, so all
 * instances share the most recently opened connection. CreateTable builds one of four tables
 * chosen by number. getuserid first makes sure the login table exists, then copies the userid of a
 * row whose status is '1' into the instance field userid. encode and decode wrap URL form encoding
 * in UTF-8, and encode turns null input into an empty string.
 */
package com.valrorex.valrorex_customer.DataBase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;

public class DataBaseHelper {
    /**
     * The file is opened in the app's private database storage under this name.
     */
    public String MY_DATABASE_NAME = "Mylynkdatabase.db";
    Context con;
    /**
     * Static: each new DataBaseHelper replaces this handle for every user of the class, including
     * older instances.
     */
    public static SQLiteDatabase valrorex_customer;
    /**
     * Stays empty until getuserid finds a matching row, and keeps its previous value when none
     * matches.
     */
    public String userid = "";
    public static final String Registration = "Registration_Credentials";
    public static final String Login = "Login_Credentials";
    public static final String Booking = "Booking_Credentials";
    public static final String Recentloc = "Recent_Credentials";

    public DataBaseHelper(Context con) {
        valrorex_customer = con.openOrCreateDatabase(MY_DATABASE_NAME,
                Context.MODE_PRIVATE, null);

        this.con = con;
    }

    /**
     * tabid 1 to 4 selects the Registration, Login, Booking and Recent tables; any other value
     * does nothing. "if not exists" leaves an existing table untouched, so editing a column list
     * here does not change a table already on the device.
     */
    public void CreateTable(int tabid) {
        switch (tabid) {
            case 1:
                // Registration
                try {
                    valrorex_customer
                            .execSQL("create table if not exists "
                                    + Registration
                                    + " (rid integer primary key autoincrement,"
                                    + "firstname varchar(50),lastname varchar2(50),phonenum varcahr(50),"
                                    + "email varchar(50),userid varchar(50),password varchar2(50),"
                                    + "cardtype varchar(50),cardnumber varchar(50),cardexpiry varchar(50),"
                                    + "cardvalidity varchar(50),cvv varchar(50),deviceid varchar(50),smscode varchar(50))");
                } catch (Exception e) {
                    // Errors are only printed, so a failed create leaves the table missing and
                    // later queries on it throw.
                    e.printStackTrace();
                }

                break;
            case 2:
                // Login Credentials
                try {
                    valrorex_customer
                            .execSQL("create table if not exists "
                                    + Login
                                    + " (lid integer primary key autoincrement,"
                                    + "userid varchar(50),email varchar(50),password varchar2(50),"
                                    + "status varchar(50),firstname varchar(50),lastname varchar2(50),"
                                    + "phonenum varcahr(50),cardtype varchar(50),cardnumber varchar(50),cardexpiry varchar(50),"
                                    + "cardvalidity varchar(50),cvv varchar(50),deviceid varchar(50),fbimage varchar )");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // Booking Details
                try {
                    // The primary key here is also named lid; bookingid is a separate plain
                    // integer column.
                    valrorex_customer
                            .execSQL("create table if not exists "
                                    + Booking
                                    + " (lid integer primary key autoincrement,"
                                    + "picklocation varchar(50),droplocation varchar(50),picklandmark varchar(50),droplandmark varchar(50),"
                                    + "picknotes varchar(50),dropnotes varchar2(50),pickdate varcahr(50),"
                                    + "picktime varchar(50),numcars varchar(50),cartype varchar(50),"
                                    + "distance varchar(50),duration varchar(50),far varchar(50),"
                                    + "droplatitude varchar(50),droplongtitude varchar(50),bookingid integer,"
                                    + "userid varchar(50),picklatitude varchar(50),picklongtitude varchar(50),"
                                    + "custrefno varchar(50),status varchar(50),message varchar(50),"
                                    + "customerdeviceid varchar(50),cardholder varchar(50))");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                // Recent locations
                try {
                    valrorex_customer
                            .execSQL("create table if not exists "
                                    + Recentloc
                                    + " (lid integer primary key autoincrement, picklocation varchar(50), picklatitude varchar(50), "
                                    + "picklongitude varchar(50), userid varchar(50), status varchar(50))");

                } catch (Exception e) {
                    // This case prints only the message instead of a stack trace.
                    System.out.println("TO CREATE RECENT LOC TABLE" + e.getMessage());
                }
                break;
        }

    }


    // DECODE AND ENCODE METHODS:
    public String encode(String string) {
        String sendstring = null;
        // encode(null) returns "" rather than null.
        if (string == null) {
            sendstring = "";
        } else {
            sendstring = string;
        }
        try {
            // Example: "a b&c" becomes "a+b%26c"; a space becomes '+' and reserved characters
            // become percent escapes.
            sendstring = java.net.URLEncoder.encode(sendstring, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return (sendstring);
    }

    /**
     * Reverses encode, so "a+b%26c" gives back "a b&c". A malformed escape such as "%G1" makes
     * URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public String decode(String string) {
        String get_string = string;
        try {
            get_string = java.net.URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return (get_string);
    }

    public void getuserid() {
        try {
            // Creating the table first lets the query run on a fresh install instead of failing on
            // a missing table.
            CreateTable(2);
            // The query has no ORDER BY, so when several rows have status '1', moveToFirst picks
            // whichever row SQLite returns first.
            Cursor getdata = valrorex_customer.rawQuery(
                    "select * from Login_Credentials where status ='1'", null);
            System.out.println("newmyprofilecount=" + getdata.getCount());
            if (getdata.getCount() > 0) {
                getdata.moveToFirst();
                userid = getdata.getString(getdata.getColumnIndex("userid"));

            }
            // Every exception is swallowed, and userid then keeps its earlier value.
            getdata.close();
        } catch (Exception e) {
        }
    }
}
