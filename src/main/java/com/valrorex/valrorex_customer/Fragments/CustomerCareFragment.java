/*
 * Lets the user send feedback text to a server, clear the text, call a support number or go back
 * to MainActivity. Submit first rejects empty text and checks connectivity. It then shows a
 * progress dialog and posts the user id, device id and message as a UTF-8 form on a new thread.
 * That thread reads the JSON reply and records the outcome in show_handler and str_message. It
 * then signals a Handler that closes the dialog and shows a toast on the main thread. Context and
 * user id come from the constructor, or from the host activity and CommonFunction.Str_userId when
 * the fragment was recreated.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;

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
import org.json.JSONObject;

/**
 * The fragment takes its context and user id through a non-default constructor, so the lint
 * check is suppressed; the system recreates it through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomerCareFragment extends Fragment {
    /**
     * Created in onCreateView from c; the listeners use it for toasts.
     */
    CommonFunction cf;
    /**
     * Set by the worker thread before it sends the message, then read in handleMessage for the
     * failure toast.
     */
    String str_message = "";
    /**
     * Null after the no-argument constructor until onCreateView fills it from getActivity().
     */
    Context c;
    String Userid = "";
    /**
     * 1 means the submit worked, 2 means the server refused it or the request failed and
     * str_message holds the reason, 0 means nothing is pending. It is written on the worker
     * thread and read in handleMessage.
     */
    int show_handler = 0;

    /**
     * Values passed here take precedence, because onCreateView falls back only when c is null.
     */
    public CustomerCareFragment(Context con, String userid) {

        c = con;
        Userid = userid;
    }

    /** The system restores the fragment through this one; onCreateView then takes the host and the user as MainActivity passes them. */
    public CustomerCareFragment() {
        this(null, null);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_customercare, container,
                false);
        // Userid is replaced only together with c, so a non-null context with a null user id keeps
        // Userid null.
        if (c == null) {
            c = getActivity();
            Userid = CommonFunction.Str_userId;
        }
        // Built after the fallback above, so it always gets the resolved context.
        cf = new CommonFunction(c);

        // ANDROID_ID is read once per view creation and captured by the submit listener.
        final String deviceid = Settings.Secure.getString(getActivity()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        final EditText ettext = (EditText) rootView
                .findViewById(R.id.customeredit);
        Button btnsubmit = (Button) rootView.findViewById(R.id.btnsubmit);
        btnsubmit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only fully empty text is rejected; text made only of spaces passes and is sent.
                if (ettext.getText().toString().equals("")) {
                    cf.DisplayToastMesage(c, "Please enter the feedback");
                    ettext.requestFocus();


                } else {

                    // When the check fails, only a toast shows and no request is made.
                    if (CommonFunction.IsInternetOn()) {
                        CommonFunction.HideKeyboard(ettext);

                        // The dialog opened here is closed in handleMessage; a network or parse
                        // exception sends the failure message too.
                        CommonFunction.show_ProgressDialog("Submitting..");
                        new Thread() {
                            @Override
                            public void run() {
                                // The handler below is a field of this Thread object, created on
                                // the calling (main) thread, so handleMessage runs there.
                                // Looper.loop() is never called on this thread.
                                Looper.prepare();
                                try {
                                    HttpClient httpclient = new DefaultHttpClient();

                                    HttpPost httppost = new HttpPost(
                                            CommonFunction.api
                                                    + CommonFunction.php_CUSTOMER_CARE);

                                    // Add data
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                    // The form keys userid2, deviceid2 and message2 are sent
                                    // exactly as written here.
                                    nameValuePairs.add(new BasicNameValuePair(
                                            "userid2", Userid));
                                    nameValuePairs.add(new BasicNameValuePair(
                                            "deviceid2", deviceid));
                                    // The text is read on the worker thread, so it is whatever the
                                    // field holds when the request is built.
                                    nameValuePairs.add(new BasicNameValuePair(
                                            "message2", ettext.getText()
                                            .toString()));

                                    httppost.setEntity(new UrlEncodedFormEntity(
                                            nameValuePairs, "UTF-8"));
                                    System.out.println("userId=" + Userid
                                            + "deviceid" + deviceid);
                                    // Execute HTTP Post Request
                                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                                    // BasicResponseHandler throws for status codes of 300 and
                                    // above, and the catch below reports that as a failure.
                                    final String response = httpclient
                                            .execute(httppost, responseHandler);
                                    System.out.println("responsecare"
                                            + response.toString());

                                    // getString fails on a missing key and also turns a numeric
                                    // value into text. For example, {"success":1} gives "1",
                                    // parseInt gives 1, and show_handler becomes 1.
                                    JSONObject json = new JSONObject(response);
                                    String result = json.getString("success");
                                    System.out.println("result=" + result);
                                    // "success" must be numeric text; 0 means failure and any
                                    // other number means success. Non-numeric text throws and is
                                    // reported as a failure.
                                    if (Integer.parseInt(result) == 0) {
                                        System.out.println("failure");
                                        // "message" is needed only on this path; if it is missing,
                                        // the catch replaces it with the generic text.
                                        str_message = json.getString("message");
                                        show_handler = 2;
                                        handler.sendEmptyMessage(0);
                                    } else {
                                        show_handler = 1;
                                        handler.sendEmptyMessage(0);
                                    }
                                } catch (Exception e) {
                                    // Reached on network errors, on HTTP statuses of 300 and
                                    // above, on unparsable JSON and on non-numeric "success".
                                    str_message = "Something went wrong";
                                    show_handler = 2;
                                    handler.sendEmptyMessage(0);
                                }

                            }

                            // The message's what value is always 0 and is ignored; show_handler
                            // alone decides the branch.
                            private Handler handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {

                                    // Closing the dialog before the outcome check means it closes
                                    // on every message, even when show_handler is 0.
                                    CommonFunction.pd.dismiss();
                                    if (show_handler == 1) {
                                        // Resetting to 0 stops a later stray message from
                                        // repeating this toast.
                                        show_handler = 0;

                                        Toast.makeText(c,
                                                "Your feedback has been successfully submitted", Toast.LENGTH_SHORT)
                                                .show();
                                        // The field is cleared before MainActivity is started with
                                        // the fragment's context c.
                                        ettext.setText("");
                                        c.startActivity(new Intent(c,
                                                MainActivity.class));
                                    } else if (show_handler == 2) {
                                        show_handler = 0;

                                        Toast.makeText(c,
                                                str_message, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            };
                        }.start();
                    } else {

                        cf.DisplayToastMesage(c,
                                "Please enable internet connection");
                    }
                }
            }
        });

        Button btnclear = (Button) rootView.findViewById(R.id.btnclear);
        btnclear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ettext.setText("");
                CommonFunction.HideKeyboard(ettext);
            }
        });
        Button iv_call = (Button) rootView.findViewById(R.id.iv_call);
        iv_call.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled by the back key; either button closes it.
                final Dialog add_dialog = new Dialog(c,
                        android.R.style.Theme_Translucent_NoTitleBar);
                add_dialog.setCancelable(false);
                add_dialog.getWindow().setContentView(R.layout.custom_dialog);
                add_dialog.show();

                TextView text1 = (TextView) add_dialog
                        .findViewById(R.id.textView1);

                TextView view = (TextView) add_dialog
                        .findViewById(R.id.textView2);

                TextView text3 = (TextView) add_dialog
                        .findViewById(R.id.textView3);
                // textView2 keeps whatever text the layout gives it.
                text1.setText("ALERT!!");
                text3.setText("Do you want to call customer care?");

                // The button with id cancelbtn places the call and okbtn only closes the dialog,
                // so swapping these ids in the layout swaps the behaviour.
                Button btn_yes = (Button) add_dialog
                        .findViewById(R.id.cancelbtn);
                btn_yes.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        add_dialog.dismiss();
                        try {
                            // ACTION_CALL dials straight away. A SecurityException, for example
                            // when the CALL_PHONE permission is not granted, or any other
                            // exception from startActivity is only printed.
                            Intent callIntent = new Intent(
                                    Intent.ACTION_CALL);
                            callIntent
                                    .setData(Uri
                                            .parse(CommonFunction.customercare));
                            c.startActivity(callIntent);
                        } catch (Exception e) {
                            System.out.println("logouterror="
                                    + e.getMessage());
                        }

                    }
                });

                Button btn_no = (Button) add_dialog.findViewById(R.id.okbtn);
                btn_no.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        add_dialog.dismiss();

                    }
                });
            }

        });
        Button btnback = (Button) rootView.findViewById(R.id.back);
        btnback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });

        return rootView;
    }

    private void back() {
        // Starts a new MainActivity through the activity's base context rather than popping the
        // fragment back stack.
        startActivity(new Intent(getActivity().getBaseContext(),
                MainActivity.class));
    }

    /**
     * Fragment has no onBackPressed callback, so this runs only when something calls it
     * explicitly.
     */
    public void onBackPressed() {
        back();
    }
}
