/*
 * Drives the phone-verification step of signup. On first creation it asks the server for a code
 * for CommonFunction.code_mobnum and hands the reply to an SMS sender; on submit it posts the
 * typed code for checking. A successful check leads to register, which posts the signup fields and
 * stores the returned account in the local database. It then, depending on cf.chk_signup, opens
 * the main screen, books a ride through booking, or opens the saved-cards screen. Each request
 * runs on its own worker thread and reports back on the UI thread, with the outcome in
 * show_handler (cf.show_handler for booking); register reads strcode set by codeverify, and
 * booking reads the account fields register fills in.
 */
package com.valrorex.valrorex_customer.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.DataBase.DataBaseHelper;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.valrorex.valrorex_customer.Supports.Sms_Global_Mobily;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class sms_code_verify_Activity extends AppCompatActivity {
    CommonFunction cf;
    Button submit;
    /**
     * Static, so every handler of this class shares one helper; it is replaced each time onCreate
     * runs.
     */
    static DataBaseHelper db;
    Sms_Global_Mobily sms;
    /**
     * Public and static so code outside this activity can reach the code field; submit and
     * codeverify read whatever text it holds at click time.
     */
    public static EditText smscode;
    /**
     * Server text for the last refused request or the last registration, written on a worker
     * thread and shown in a toast by the matching handler.
     */
    String str_message = "";
    /**
     * Value taken from the last item of the code request's product array, passed as the first
     * argument to sms.sendSms.
     */
    String mobres = "";
    /**
     * Code typed by the user, re-read by codeverify just before posting and then sent again as
     * verifycode by register.
     */
    String strcode = "";
    String deviceId = "";
    /**
     * Account fields parsed from register's response; str_ranmon becomes the userid of the local
     * row, of the booking post and of the saved-cards extras.
     */
    String str_ranmon = "", str_fname = "", str_lname = "", str_pass = "";
    String str_email = "", str_phn = "", str_status = "", str_devcid = "";
    /**
     * Outcome flag passed from a worker thread to its handler: 1 for success, 2 for failure, reset
     * to 0 once handled. smsmethod and register both use this one field.
     */
    int show_handler = 0;
    /**
     * Intent extra "key": register inserts a row with the fbimage column for "2" and without it
     * for "1", and sends the value to the server as well.
     */
    String str_key = "";
    /**
     * success value of the registration response, kept as a field because the handler writes it
     * into the status column of Login_Credentials.
     */
    String result = "";

    /**
     * Static flag that onCreate sets to true, readable by other classes to learn that this screen
     * has been opened.
     */
    public static boolean isVerifyactivityopened=false;

    /**
     * Support action bar, kept after setSupportActionBar so the up arrow can be enabled on it.
     */
    android.support.v7.app.ActionBar actionBar = null;@Override
protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // getExtras() must be non-null, so the launching intent has to carry extras; a missing "key"
    // leaves str_key null, and key.equals in register then throws inside its try.
    str_key = getIntent().getExtras().getString("key");
    System.out.println("str_key== " + str_key);
    setContentView(R.layout.activity_sms_code_verify);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    actionBar = getSupportActionBar();
    if (actionBar != null) {
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // The toolbar's up arrow and the hardware back key both go through back, so both lead to the
    // signup screen.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            back();
        }
    });
    cf = new CommonFunction(sms_code_verify_Activity.this);
    db = new DataBaseHelper(this);
    sms = new Sms_Global_Mobily(this);
    isVerifyactivityopened = true;

    smscode = (EditText) findViewById(R.id.et_smscode);
    strcode = smscode.getText().toString();
    // ANDROID_ID is read once here and posted as deviceid during registration.
    deviceId = Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ANDROID_ID);
    // Request a verification code from the server and send it by SMS, once: a recreated screen keeps the code sent
    if (savedInstanceState == null) {
        smsmethod();
    }
    submit =

            (Button)

                    findViewById(R.id.btnsubmit);
    submit.setOnClickListener(new View.OnClickListener()

    {
        @Override
        public void onClick(View v) {

            // A blank or whitespace-only entry is rejected locally without a request. Otherwise
            // codeverify sends the untrimmed text, so " 1234" goes out with its leading space.
            if (smscode.getText().toString().trim().equals("")) {
                cf.DisplayToastMesage(sms_code_verify_Activity.this,
                        "SMS verification code mismatched");
            } else {
                codeverify(str_key);
            }

        }
    });
}

    //code verify method
    private void codeverify(final String Key) {
        // Overwrites strcode, so register, called later on success, posts the same code the server
        // just accepted.
        strcode = smscode.getText().toString();

        if (CommonFunction.IsInternetOn()) {
            // Closes any progress dialog still held in CommonFunction.pd before
            // show_ProgressDialog opens a new one.
            CommonFunction.pd.dismiss();
            CommonFunction.show_ProgressDialog("");
            // The request runs on a new thread because the HTTP call blocks; all UI work is posted
            // back with runOnUiThread.
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    // Gives the worker thread a Looper, but loop() is not called on it, so results
                    // reach the screen only through runOnUiThread.
                    Looper.prepare();
                    try {

                        StrictMode.enableDefaults();
                        HttpClient httpclient = new DefaultHttpClient();
                        // Posts mobileno and code as UTF-8 form fields to the verify endpoint
                        // built from CommonFunction.api.
                        HttpPost httppost = new HttpPost(
                                CommonFunction.api + CommonFunction.php_VERIFY_CODE);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        nameValuePairs.add(new BasicNameValuePair("mobileno",
                                CommonFunction.code_mobnum));
                        System.out.println("smscodeverify="
                                + CommonFunction.code_mobnum);

                        nameValuePairs.add(new BasicNameValuePair("code",

                                strcode));

                        httppost.setEntity(new UrlEncodedFormEntity(
                                nameValuePairs, HTTP.UTF_8));
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        String response = httpclient.execute(httppost,
                                responseHandler);
                        System.out.println("smsresponseverify"
                                + response.toString());
                        JSONObject json = new JSONObject(response);
                        String resultcode = json.getString("success");
                        System.out.println("resultcode=" + resultcode);
                        // success is parsed as an int: "1" proceeds, any other number such as "0"
                        // reports a mismatch, and a non-numeric value throws and ends in
                        // showFailure.
                        if (Integer.parseInt(resultcode) == 1) {

                            // A Thread is itself a Runnable, so runOnUiThread just calls its run
                            // on the UI thread, which calls the inner Runnable; no second thread
                            // is started.
                            runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    CommonFunction.pd.dismiss();
                                    System.out.println("smscodesuccess");
                                    // register is entered on the UI thread. This matters because
                                    // its Handler is created while the worker Thread object is
                                    // being constructed, and so binds to the main Looper.
                                    register(Key);
                                }
                            }));
                        } else {
                            runOnUiThread(new Thread(new Runnable() {
                                public void run() {
                                    System.out.println("failure");
                                    CommonFunction.pd.dismiss();
                                    cf.DisplayToastMesage(
                                            sms_code_verify_Activity.this,
                                            "SMS verification code mismatched");

                                }
                            }));
                        }

                    } catch (Exception e) {
                        System.out.println("codeverifyexcep" + e.getMessage());
                        // Network errors, replies with a status of 300 or above (which
                        // BasicResponseHandler turns into exceptions) and malformed JSON all end
                        // here.
                        showFailure();
                    }
                }
            };
            thread.start();
        } else {
            // Without connectivity nothing is sent, and the user stays on this screen to try
            // again.
            cf.DisplayToastMesage(this, "Please enable Internet connection");
        }
    }

    //register method
    public void register(String key) {
        // Posts the signup data, then on the UI thread stores the returned account locally and
        // continues according to cf.chk_signup. It is reached from codeverify's success path with
        // the key from the intent.
        if (CommonFunction.IsInternetOn()) {
            CommonFunction.show_ProgressDialog("Registering..");
            final Thread thread = new Thread() {

                // Field initializers run when the Thread object is built, on the caller's thread
                // (the UI thread here), so this Handler delivers messages to the main Looper, not
                // to the worker's.
                private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        CommonFunction.pd.dismiss();
                        // The worker writes show_handler before sendEmptyMessage, so its value
                        // here tells which branch the worker took.
                        if (show_handler == 1) {
                            show_handler = 0;
                            // An exception in the insert or in navigation is caught below; that
                            // skips the toast and navigation and leaves the user on this screen.
                            try {
                                db.CreateTable(2);
                                // For any key other than "1" or "2" no row is inserted, but the
                                // toast and navigation still run.
                                if (key.equals("2")) {
                                    // Values come from register's response, except status, which
                                    // takes result (the success string), and fbimage, which comes
                                    // from CommonFunction.FbImage. String.valueOf turns a null
                                    // value into the text "null".
                                    db.valrorex_customer.execSQL("INSERT INTO Login_Credentials (userid," +
                                            "email," +
                                            "status," +
                                            "firstname," +
                                            "lastname," +
                                            "phonenum," +
                                            "deviceid," +
                                            "fbimage) " +
                                            "VALUES (?,?,?,?,?,?,?,?)",
                                            new Object[]{String.valueOf(str_ranmon),
                                                    String.valueOf(str_email),
                                                    String.valueOf(result),
                                                    String.valueOf(str_fname),
                                                    String.valueOf(str_lname),
                                                    String.valueOf(str_phn),
                                                    String.valueOf(str_devcid),
                                                    String.valueOf(CommonFunction.FbImage)});
                                    System.out.println("Login crd= " + str_ranmon + "\n" +
                                            str_email + "\n" +
                                            result + "\n" +
                                            str_fname + "\n" +
                                            str_lname + "\n" +
                                            str_phn + "\n" +
                                            str_devcid + "\n" +
                                            CommonFunction.FbImage);
                                } else if (key.equals("1")) {
                                    // Same row without the fbimage column.
                                    db.valrorex_customer.execSQL("INSERT INTO Login_Credentials (userid," +
                                            "email," +
                                            "status," +
                                            "firstname," +
                                            "lastname," +
                                            "phonenum," +
                                            "deviceid) " +
                                            "VALUES (?,?,?,?,?,?,?)",
                                            new Object[]{String.valueOf(str_ranmon),
                                                    String.valueOf(str_email),
                                                    String.valueOf(result),
                                                    String.valueOf(str_fname),
                                                    String.valueOf(str_lname),
                                                    String.valueOf(str_phn),
                                                    String.valueOf(str_devcid)});
                                    System.out.println("Login crd= " + str_ranmon + "\n" +
                                            str_email + "\n" +
                                            result + "\n" +
                                            str_fname + "\n" +
                                            str_lname + "\n" +
                                            str_phn + "\n" +
                                            str_devcid);
                                }
                                // str_message is the top-level message read during the product
                                // loop; with an empty product array it keeps its earlier value.
                                Toast.makeText(getApplicationContext(), str_message, Toast.LENGTH_SHORT).show();
                                // cf.chk_signup picks the next step: 0 opens MainActivity and
                                // closes this screen, 1 books the ride at once, and 2 opens saved
                                // cards; any other value only logs. Only branch 0 calls finish
                                // here.
                                if (cf.chk_signup == 0) {
                                    startActivity(new Intent(sms_code_verify_Activity.this, MainActivity.class));
                                    finish();
                                } else if (cf.chk_signup == 1) {
                                    // Fixed arguments are order id "NULL", fare "0", card type
                                    // "POS", pay type "CARD" and auto id "0". Distance, date, time
                                    // and car type come from CurrentPlanActivity statics, and the
                                    // booking type from MainActivity.
                                    booking("NULL", CurrentPlanActivity.str_distance, "0",
                                            CurrentPlanActivity.str_date, CurrentPlanActivity.str_time, CurrentPlanActivity.car_Type,
                                            MainActivity.str_bookType, "POS", "CARD", "0");
                                } else if (cf.chk_signup == 2) {
                                    Intent call = new Intent(sms_code_verify_Activity.this, SavedCardsActivity.class);
                                    // With FLAG_ACTIVITY_CLEAR_TOP, if a SavedCardsActivity is
                                    // already in the task, the activities above it are closed
                                    // rather than a second copy being stacked.
                                    call.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    call.putExtra("distance", CurrentPlanActivity.str_distance);
                                    call.putExtra("fare", CurrentPlanActivity.str_fare);
                                    call.putExtra("date", CurrentPlanActivity.str_date);
                                    call.putExtra("time", CurrentPlanActivity.str_time);
                                    call.putExtra("cartype", CurrentPlanActivity.car_Type);
                                    call.putExtra("bktype", MainActivity.str_bookType);
                                    call.putExtra("paytype", CurrentPlanActivity.paymentType);
                                    // str_ranmon, the id returned by the server, goes as userid
                                    // next to the trip extras.
                                    call.putExtra("userid", str_ranmon);
                                    startActivity(call);

                                }
                                System.out.println("a signup com" + cf.chk_signup);
                                System.out.println("com=" + cf.com_2);
                            } catch (Exception e) {
                                System.out.println("REGCatch=" + e.getMessage());
                            }
                        } else if (show_handler == 2) {
                            show_handler = 0;
                            Toast.makeText(getApplicationContext(), str_message, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(sms_code_verify_Activity.this, MainActivity.class));
                            finish();
                        }
                    }

                };


                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    try {

                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(
                                CommonFunction.api + CommonFunction.php_RGISTERATION);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        // Signup fields come from CommonFunction statics filled before this
                        // screen, while the phone sent is code_mobnum, the number the code went
                        // to.
                        nameValuePairs.add(new BasicNameValuePair("fname", CommonFunction.Fname));
                        System.out.println("REG fname== " + CommonFunction.Fname);
                        nameValuePairs.add(new BasicNameValuePair("lname", CommonFunction.Lname));
                        System.out.println("REG lname== " + CommonFunction.Lname);
                        nameValuePairs.add(new BasicNameValuePair("email", CommonFunction.Email));
                        System.out.println("REG email== " + CommonFunction.Email);
                        nameValuePairs.add(new BasicNameValuePair("pwd", CommonFunction.Pwd));
                        nameValuePairs.add(new BasicNameValuePair("phone", CommonFunction.code_mobnum));
                        System.out.println("REG mob== " + CommonFunction.code_mobnum);
                        nameValuePairs.add(new BasicNameValuePair("deviceid", deviceId));
                        System.out.println("REG deviceid== " + deviceId);
                        // strcode is the code that codeverify just confirmed, sent again with the
                        // registration.
                        nameValuePairs.add(new BasicNameValuePair("verifycode",
                                strcode));
                        nameValuePairs.add(new BasicNameValuePair("key", key));
                        System.out.println("REG Key== " + key);
                        nameValuePairs.add(new BasicNameValuePair("facebookid", CommonFunction.FbId));
                        System.out.println("REG Facebookid== " + CommonFunction.FbId);
                        httppost.setEntity(new UrlEncodedFormEntity(
                                nameValuePairs, HTTP.UTF_8));
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();

                        String response = httpclient.execute(httppost,
                                responseHandler);
                        System.out.println("responseregister received");
                        Log.d("response", "received");
                        JSONObject json = new JSONObject(response);
                        // Stored in the field rather than a local because the handler writes it
                        // into the status column.
                        result = json.getString("success");
                        System.out.println("result=" + result);

                        // Only "0" counts as failure; any other number takes the success path, and
                        // a non-numeric value throws to showFailure.
                        if (Integer.parseInt(result) == 0) {

                            System.out.println("failure");
                            str_message = json.getString("message");
                            show_handler = 2;
                            handler.sendEmptyMessage(0);


                        } else {
                            System.out.println("success");
                            JSONArray data = json.getJSONArray("product");
                            System.out.println("length=" + data.length());

                            // Each item overwrites the same fields, so with several items the last
                            // one wins. An empty array leaves the fields as they were, which is
                            // empty strings on first use.
                            for (int i = 0; i < data.length(); i++) {

                                JSONObject json1 = data.getJSONObject(i);

                                str_fname = json1.getString("fname");
                                System.out.println("REG str_fname=" + str_fname);
                                str_lname = json1.getString("lname");
                                System.out.println("REG str_lname=" + str_lname);
                                str_email = json1.getString("email");
                                System.out.println("REG str_email=" + str_email);
                                str_pass = json1.getString("pass");
                                str_phn = json1.getString("phone");
                                System.out.println("REG str_phn=" + str_phn);
                                str_ranmon = json1.getString("randamno");
                                System.out.println("REG str_ranmon=" + str_ranmon);
                                str_status = json1.getString("status");
                                System.out.println("REG str_status=" + str_status);
                                str_devcid = json1.getString("deviceid");
                                System.out.println("REG str_devcid=" + str_devcid);

                                // message is read from the top-level object, not from the item, on
                                // each pass of the loop.
                                str_message = json.getString("message");


                                System.out.println("REG str_message="
                                        + str_message + " res=" + result);

                            }
                            // The flag is set before the message is sent, so the handler sees 1
                            // when it runs.
                            show_handler = 1;
                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        System.out.println("regexcept" + e.getMessage());
                        // Failures here bypass the handler and go to showFailure, so show_handler
                        // keeps its value and the screen stays.
                        showFailure();
                    }
                }
            };
            thread.start();
        } else {
            // With no connection the request is skipped and only this toast appears.
            Toast.makeText(
                    getApplicationContext(),
                    "Please enable internet connection",
                    Toast.LENGTH_SHORT).show();
        }
    }

    //booking method
    private void booking(final String str_orderid, final String str_distance,
                         final String str_fare, final String str_date,
                         final String str_time, final String str_cartype, final String str_BookingType, final String str_cardtype,
                         final String str_paytype, final String str_autoid) {

        // Posts a booking for the just-registered account using pickup and drop details held in
        // shared preferences. Then, on the UI thread, it records the pickup as a recent location,
        // clears the stored trip and shows the reference id. It uses cf.show_handler and
        // cf.str_message rather than this activity's fields.
        if (CommonFunction.IsInternetOn()) {
            CommonFunction.show_ProgressDialog("Booking...");
            Thread thread = new Thread() {
                // Built on the UI thread together with the Thread object, as in register, so
                // handleMessage runs on the main Looper.
                private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        if (cf.show_handler == 1) {
                            cf.show_handler = 0;
                            try {
                                // An insert failure is caught on its own, so the preferences are
                                // still cleared and the dialog still shown.
                                db.CreateTable(4);
                                // Saves the pickup address and coordinates that the worker copied
                                // into cf, under the new userid, with status fixed at '0'.
                                db.valrorex_customer
                                        .execSQL("INSERT INTO Recent_Credentials(picklocation, picklatitude, picklongitude,userid,status) VALUES (?, ?, ?, ?, '0')",
                                                new Object[]{String.valueOf(cf.PLs), String.valueOf(cf.PLAT),
                                                        String.valueOf(cf.PLNG), String.valueOf(str_ranmon)});
                                System.out
                                        .println("recent locations inserted"
                                                + cf.PLs + " " + cf.PLAT + " "
                                                + cf.PLNG + " " + db.userid);
                            } catch (Exception e) {
                                System.out
                                        .println("Booking  recent catch cf"
                                                + e.getMessage());

                            }
                            System.out.println("Booking   last");

                            // cf.SharedPreference is called before toEdit is used. The clear and
                            // commit run only after the worker has already copied the trip values
                            // into cf fields, which it does before sending the message.
                            cf.SharedPreference();
                            cf.toEdit.clear();
                            cf.toEdit.commit();
                            // MainActivity's location statics are reset to null on both outcomes.
                            MainActivity.MyLat = null;
                            MainActivity.MyLong = null;
                            cf.pd.dismiss();
                            try {

                                final Dialog add_dialog = new Dialog(
                                        sms_code_verify_Activity.this,
                                        android.R.style.Theme_Translucent_NoTitleBar);
                                // The dialog uses a translucent theme without a title bar and
                                // cannot be cancelled, so only the OK button closes it.
                                add_dialog.setCancelable(false);
                                add_dialog.getWindow().setContentView(
                                        R.layout.custom_dialog_ok);
                                add_dialog.show();

                                TextView st1 = (TextView) add_dialog
                                        .findViewById(R.id.textView1);
                                TextView st2 = (TextView) add_dialog
                                        .findViewById(R.id.textView2);
                                TextView st3 = (TextView) add_dialog
                                        .findViewById(R.id.textView3);

                                st1.setText(R.string.adh_Congratz);
                                // Shows the reference id taken from the last product item of the
                                // booking response.
                                st3.setText(getResources().getString(
                                        R.string.ad_BookingRefId)
                                        + " = "
                                        + cf.str_cusrefid
                                        + "\n"
                                        + getResources().getString(
                                        R.string.ad_ThanksForBook)
                                        + "\n"
                                        + getResources().getString(
                                        R.string.ad_DriverDetailsShortly));
                                Button ok = (Button) add_dialog
                                        .findViewById(R.id.okbtn);
                                ok.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Booking state in cf, CommonFunction and MainActivity is
                                        // reset only when the user confirms, and control then
                                        // passes to cf.close_booking.
                                        cf.isbooking = true;
                                        cf.FAR = "";
                                        CommonFunction.confirmid = 0;
                                        add_dialog.dismiss();
                                        MainActivity.str_cartype = "";
                                        MainActivity.str_bookType = "";
                                        cf.close_booking(sms_code_verify_Activity.this);
                                    }
                                });
                            } catch (Exception e) {
                                System.out.println("booking dlg err "
                                        + e.getMessage());
                                // If building the dialog fails, the exception text is shown in a
                                // long toast instead.
                                Toast.makeText(sms_code_verify_Activity.this,
                                        e.getMessage(), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else if (cf.show_handler == 2) {
                            // On refusal the same cleanup and state reset run at once, with no
                            // dialog, and the server's message is shown.
                            System.out.println("Booking   last");
                            cf.SharedPreference();
                            cf.toEdit.clear();
                            cf.toEdit.commit();
                            MainActivity.MyLat = null;
                            MainActivity.MyLong = null;
                            cf.isbooking = true;
                            cf.FAR = "";
                            CommonFunction.confirmid = 0;
                            MainActivity.str_cartype = "";
                            MainActivity.str_bookType = "";
                            cf.pd.dismiss();
                            cf.close_booking(sms_code_verify_Activity.this);
                            cf.show_handler = 0;
                            Toast.makeText(sms_code_verify_Activity.this,
                                    cf.str_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                public void run() {
                    Looper.prepare(); // For Preparing Message Pool for the child
                    // Thread

                    try {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(
                                CommonFunction.api + CommonFunction.php_BOOKING);
                        // Trip values are read from shared preferences on the worker thread and
                        // copied into cf fields, where the handler later finds the pickup ones for
                        // the recent-location row.
                        cf.SharedPreference();
                        // Add your data

                        cf.PLs = cf.sh_Pref.getString(cf.TAG_SHARED_PICK_ADDRESS, "");
                        cf.PLLMs = cf.sh_Pref.getString(cf.TAG_SHARED_PICK_LANDMARK, "");
                        cf.PLNTs = cf.sh_Pref.getString(cf.TAG_SHARED_PICK_NOTES, "");
                        cf.DLs = cf.sh_Pref.getString(cf.TAG_SHARED_DROP_ADDRESS, "");
                        cf.DLLMs = cf.sh_Pref.getString(cf.TAG_SHARED_DROP_LANDMARK, "");
                        cf.DLNTs = cf.sh_Pref.getString(cf.TAG_SHARED_DROP_NOTES, "");
                        cf.DTs = str_date;
                        cf.TMs = str_time;
                        cf.DLAT = cf.sh_Pref.getString(cf.TAG_SHARED_DROP_LAT, "");
                        cf.DLOG = cf.sh_Pref.getString(cf.TAG_SHARED_DROP_LNG, "");
                        cf.DIST = str_distance;
                        cf.FAR = str_fare;
                        cf.PLAT = cf.sh_Pref.getString(cf.TAG_SHARED_PICK_LAT, "");
                        cf.PLNG = cf.sh_Pref.getString(cf.TAG_SHARED_PICK_LNG, "");
                        cf.CAR_TYPE = str_cartype;
                        cf.ORDERID = str_orderid;
                        cf.AUTOID = str_autoid;
                        // Unlike the other keys, the coupon defaults to null when absent, and that
                        // value is posted as promo.
                        cf.COUPON = cf.sh_Pref.getString(cf.TAG_SHARED_COUPON, null);
                        System.out.println("Booking ip cfPLocs=" + str_ranmon);
                        System.out.println("Booking ip cfPLLMs=" + str_fname + str_lname);
                        System.out.println("Booking ip cfPLocs=" + cf.PLs);
                        System.out.println("Booking ip cfPLLMs=" + cf.PLLMs);
                        System.out.println("Booking ip cfPLNTs=" + cf.PLNTs);
                        System.out.println("Booking ip cfDLocs=" + cf.DLs);
                        System.out.println("Booking ip cfDLLMs=" + cf.DLLMs);
                        System.out.println("Booking ip cfDLNTs=" + cf.DLNTs);
                        System.out.println("Booking ip cfDTs=" + cf.DTs);
                        System.out.println("Booking ip cfTMs=" + cf.TMs);
                        System.out.println("Booking ip cfcount=" + cf.count);
                        System.out.println("Booking ip cfdroplongtitude=" + cf.DLOG);
                        System.out.println("Booking ip cfdroplatitude=" + cf.DLAT);
                        System.out.println("Booking ip cfdist=" + cf.DIST);
                        System.out.println("Booking ip cfcheckfare=" + cf.FAR);
                        System.out.println("Booking ip cfpicklat=" + cf.PLAT);
                        System.out.println("Booking ip cfpicklong=" + cf.PLNG);
                        System.out.println("Booking ip cfcartype=" + cf.CAR_TYPE);
                        System.out.println("Booking ip cfORDERID=" + cf.ORDERID);
                        System.out.println("Booking ip cfAUTOID=" + cf.AUTOID);
                        System.out.println("Booking ip cBookingType=" + str_BookingType);
                        // The device id is read again here rather than reusing deviceId.
                        cf.customerdeviceid = Settings.Secure.getString(
                                sms_code_verify_Activity.this.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        System.out.println("Booking ip customerdeviceid=" + cf.customerdeviceid);
                        System.out.println("Booking ip Coupon=" + cf.COUPON);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        nameValuePairs
                                .add(new BasicNameValuePair("userid", str_ranmon));
                        nameValuePairs.add(new BasicNameValuePair("fname",
                                str_fname));
                        nameValuePairs.add(new BasicNameValuePair("lname",
                                str_lname));
                        nameValuePairs.add(new BasicNameValuePair(
                                "picklocation", cf.PLs));
                        nameValuePairs.add(new BasicNameValuePair(
                                "picklandmark", cf.PLLMs));
                        nameValuePairs.add(new BasicNameValuePair("paddnotes",
                                cf.PLNTs));
                        nameValuePairs.add(new BasicNameValuePair(
                                "droplocation", cf.DLs));
                        nameValuePairs.add(new BasicNameValuePair(
                                "droplandmark", cf.DLLMs));
                        nameValuePairs.add(new BasicNameValuePair("daddnotes",
                                cf.DLNTs));
                        nameValuePairs.add(new BasicNameValuePair("pickdate",
                                cf.DTs));
                        nameValuePairs.add(new BasicNameValuePair("picktime",
                                cf.TMs));
                        // numcars and duration are sent empty, and bookingid is sent as the
                        // literal text "null".
                        nameValuePairs.add(new BasicNameValuePair("numcars", ""));
                        nameValuePairs.add(new BasicNameValuePair("cartype",
                                cf.CAR_TYPE));

                        nameValuePairs
                                .add(new BasicNameValuePair("distance", cf.DIST));
                        nameValuePairs.add(new BasicNameValuePair("duration", ""));
                        nameValuePairs.add(new BasicNameValuePair("far", cf.FAR));
                        nameValuePairs.add(new BasicNameValuePair("picklatitude",
                                cf.PLAT));
                        nameValuePairs.add(new BasicNameValuePair(
                                "picklongtitude", cf.PLNG));
                        nameValuePairs.add(new BasicNameValuePair("droplatitude",
                                cf.DLAT));
                        nameValuePairs.add(new BasicNameValuePair("droplongtitude",
                                cf.DLOG));
                        nameValuePairs.add(new BasicNameValuePair("bookingid",
                                "null"));
                        nameValuePairs.add(new BasicNameValuePair("cusdevid", cf.customerdeviceid));
                        nameValuePairs.add(new BasicNameValuePair("orderid",
                                cf.ORDERID));
                        nameValuePairs.add(new BasicNameValuePair("autoid",
                                cf.AUTOID));
                        nameValuePairs.add(new BasicNameValuePair("bktype",
                                str_BookingType));
                        nameValuePairs.add(new BasicNameValuePair("cardtype",
                                str_cardtype));
                        nameValuePairs.add(new BasicNameValuePair("paytype",
                                str_paytype));
                        nameValuePairs.add(new BasicNameValuePair("promo", cf.COUPON));
                        httppost.setEntity(new UrlEncodedFormEntity(
                                nameValuePairs, HTTP.UTF_8));
                        System.out.println("Booking  inside");
                        // Execute HTTP Post Request
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();
                        // BasicResponseHandler returns the body for a status below 300 and throws
                        // otherwise, which lands in the catch below.
                        String response = httpclient.execute(httppost,
                                responseHandler);
                        System.out.println("Booking  booking responsesr="
                                + response.toString());
                        JSONObject json = new JSONObject(response);
                        // A local result, separate from the activity field that register uses.
                        String result = json.getString("success");
                        System.out.println("Booking "
                                + " result=" + result);

                        // "0" means refused and "1" accepted; any other number matches neither
                        // branch and sends no message, so the handler does not run.
                        if (Integer.parseInt(result) == 0) {

                            System.out.println("Booking "
                                    + "  failure");
                            cf.str_message = json.getString("message");
                            cf.show_handler = 2;
                            handler.sendEmptyMessage(0);

                        } else if (Integer.parseInt(result) == 1) {

                            System.out.println("Booking "
                                    + "  success");
                            JSONArray data = json.getJSONArray("product");
                            System.out.println("Booking " + " length="
                                    + data.length());

                            // The last item's status, reference id and message win; an empty array
                            // keeps the earlier cf values.
                            for (int i = 0; i < data.length(); i++) {

                                JSONObject json1 = data.getJSONObject(i);

                                cf.str_status = json1.getString("bstatus");
                                cf.str_cusrefid = json1.getString("referanceid");
                                cf.str_message = json1.getString("message");

                                System.out.println("Booking "
                                        + "status response"
                                        + cf.str_status
                                        + " "
                                        + cf.str_cusrefid
                                        + " "
                                        + cf.str_message);
                            }
                            cf.show_handler = 1;

                            handler.sendEmptyMessage(0);
                        }


                    } catch (Exception e) {
                        System.out.println("Booking "
                                + "error" + e.getMessage());
                        // Errors go straight to showFailure, and cf.show_handler is left
                        // unchanged.
                        showFailure();
                    }
                }
            };
            thread.start();
        } else {
            cf.DisplayToastMesage(this, "Please enable Internet connection");
        }
    }

    //request otp method
    private void smsmethod() {
        // Asks the server to create a code for CommonFunction.code_mobnum and, on success, hands
        // the returned value to the SMS sender. Every outcome, including exceptions, reaches the
        // UI through the handler.
        if (CommonFunction.IsInternetOn()) {
            CommonFunction.show_ProgressDialog("");
            final Thread thread = new Thread() {

                // Created on the UI thread, since smsmethod is called from onCreate, together with
                // the Thread object.
                private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (show_handler == 1) {

                            // Refreshes strcode from the field, though codeverify reads it again
                            // before use.
                            strcode = smscode.getText().toString();

                            try {

                                // Arguments are mobres (the last result value of the response) and
                                // the destination number; the toast and the dialog dismissal
                                // follow only if this call does not throw.
                                sms.sendSms(mobres, CommonFunction.code_mobnum);
                                cf.DisplayToastMesage(
                                        sms_code_verify_Activity.this,
                                        "SMS verification code has been sent to the mobile number");
                                CommonFunction.pd.dismiss();
                                // show_handler is reset only when sendSms succeeds; after an
                                // exception it keeps the value 1.
                                show_handler = 0;
                            } catch (Exception e) {

                                System.out.println("ERROR" + e.getMessage());
                                CommonFunction.pd.dismiss();
                            }
                        } else if (show_handler == 2) {
                            // Covers both a server refusal and any caught exception: close the
                            // dialog and show str_message.
                            CommonFunction.pd.dismiss();
                            show_handler = 0;
                            Toast.makeText(sms_code_verify_Activity.this,
                                    str_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                };


                public void run() {
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                    try {

                        HttpClient httpclient = new DefaultHttpClient();
                        // Posts only mobileno, as a UTF-8 form field, to the code-creation
                        // endpoint.
                        HttpPost httppost = new HttpPost(
                                CommonFunction.api + CommonFunction.php_SIGNUP_CREATE_SMS_VERFICATION_CODE);
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        nameValuePairs.add(new BasicNameValuePair("mobileno",
                                CommonFunction.code_mobnum));
                        System.out.println("sendphnum"
                                + CommonFunction.code_mobnum);
                        httppost.setEntity(new UrlEncodedFormEntity(
                                nameValuePairs, HTTP.UTF_8));
                        ResponseHandler<String> responseHandler = new BasicResponseHandler();

                        String response = httpclient.execute(httppost,
                                responseHandler);
                        System.out.println("responsesmscode" + response.toString());
                        JSONObject json = new JSONObject(response);
                        // Local result, separate from the field that register uses.
                        String result = json.getString("success");
                        System.out.println("resultsnmscode=" + result);

                        // "0" is failure with the server's message; any other number counts as
                        // success.
                        if (Integer.parseInt(result) == 0) {

                            System.out.println("failure");
                            str_message = json.getString("message");
                            show_handler = 2;
                            handler.sendEmptyMessage(0);


                        } else {
                            System.out.println("success");
                            JSONArray data = json.getJSONArray("product");
                            System.out.println("length=" + data.length());

                            // mobres ends as the last item's result. An empty array leaves the
                            // previous value ("" on first use), and sendSms still runs.
                            for (int i = 0; i < data.length(); i++) {

                                JSONObject json1 = data.getJSONObject(i);
                                mobres = json1.getString("result");
                            }
                            show_handler = 1;
                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        // Unlike the other requests, errors here go through the handler with a
                        // fixed message rather than through showFailure.
                        str_message = "Something went wrong, Please try again later";
                        show_handler = 2;
                        handler.sendEmptyMessage(0);
                    }
                }
            };
            thread.start();
        } else {
            cf.DisplayToastMesage(this, "Please enable Internet connection");
        }
    }

    // A request that failed on the worker thread: close its dialog and say so, staying on this screen
    private void showFailure() {
        // Worker threads must not touch views or dialogs, so the dismissal and the toast are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                CommonFunction.pd.dismiss();
                cf.DisplayToastMesage(sms_code_verify_Activity.this,
                        "Something went wrong, Please try again later");
            }
        });
    }

    /**
     * Opens the signup screen and finishes this one, so the verification screen is not left in the
     * back stack.
     */
    private void back() {
        startActivity(new Intent(sms_code_verify_Activity.this, SignupActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true, which replaces the default finish with back;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Inflate the logo menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.logo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Disable the menu item
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem expects logo_menu to contain menu_item; the item is disabled each time the menu
        // is prepared.
        MenuItem menuItem = menu.findItem(R.id.menu_item);
        menuItem.setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
