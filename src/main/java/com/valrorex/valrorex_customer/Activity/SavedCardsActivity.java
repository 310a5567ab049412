/*
 * Lists the user's saved payment cards for a pending ride booking and lets them book with one card
 * or start adding a new one. onCreate reads the trip details from the launching intent and, when
 * online, runs the inner task, which posts the user id to the saved-cards endpoint off the main
 * thread. Its onPostExecute splits the returned card records into parallel arrays that
 * EfficientAdapter reads directly to draw each row. Tapping a row asks for confirmation and then
 * passes the trip details, plus that row's brand and autoid, to OrderIDTask. The add-new button
 * builds a popup list and passes it, with the same trip details, to CardTypeTask.
 */
package com.valrorex.valrorex_customer.Activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CardTypeTask;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.valrorex.valrorex_customer.Supports.OrderIDTask;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class SavedCardsActivity extends AppCompatActivity {

    Button btn_addnew;
    /**
     * Accumulators for the card fields, each value followed by "~", filled in onPostExecute. They
     * start empty so the first value has no leading separator.
     */
    private  String str_Brand = "", str_name = "", str_alies = ""
            , str_cvc="", str_expDate="", str_cardNumber="", str_autoid = "";
    /**
     * Set to true each time the add-card popup is built; nothing in this class sets it back to
     * false.
     */
    public static boolean isPopupshowing;

    /**
     * Static references to the most recently built add-card popup and its list; each tap on the
     * add-new button replaces them.
     */
    public static ListView listvalue;
    public static View popupView = null;
    public static PopupWindow popupWindow = null;
    public static ActionBar actionBar;
    CommonFunction cf;

    /**
     * Parallel arrays: index i in every one of the seven is the same card. Each holds one more
     * entry than there are cards, because of the trailing separator.
     */
    String [] arr_Brand = null, arr_name = null, arr_alies = null
            , arr_cvc = null, arr_expDate = null, arr_cardNumber = null, arr_autoid = null;

    /**
     * Trip details copied from the intent and forwarded unchanged to CardTypeTask and OrderIDTask.
     */
    String str_distance = "", str_fare = "", str_date = "",str_time = "",str_cartype = "";
    String str_bookingType = "", str_cardtype = "", str_paytype = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The launching intent must carry every one of these extras: a missing extra gives null,
        // and the toString() call then throws before the layout is set.
        str_distance = getIntent().getStringExtra("distance").toString();
        str_fare = getIntent().getStringExtra("fare").toString();
        str_date = getIntent().getStringExtra("date").toString();
        str_time = getIntent().getStringExtra("time").toString();
        str_cartype = getIntent().getStringExtra("cartype").toString();
        str_bookingType = getIntent().getStringExtra("bktype").toString();
        str_paytype = getIntent().getStringExtra("paytype").toString();

        // The user id is stored on cf's Str_userId and later used as the task parameter and passed
        // to OrderIDTask.
        cf.Str_userId = getIntent().getStringExtra("userid").toString();

        // The layout must be set before the findViewById calls below, or they return null.
        this.setContentView(R.layout.activity_saved_cards);

        cf = new CommonFunction(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Enables the toolbar's up arrow; the navigation listener below sends it to back(), the
        // same exit the back key uses.
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                back();
            }
        });

        ListView listView = (ListView)findViewById(R.id.lv_savedcards);
        TextView tv_noMsg = (TextView)findViewById(R.id.tv_msg);
        ProgressBar pb = (ProgressBar)findViewById(R.id.pb_savedcard);

        btn_addnew = (Button)findViewById(R.id.btn_addnew);

        // Cards are fetched only when online. Otherwise a snackbar is shown and the list stays
        // empty, with the no-cards message left as the layout defines it.
        if (cf.IsInternetOn())
        {
            // The task constructor makes the progress bar visible at once, and onPostExecute hides
            // it again.
            task task = new task(listView, tv_noMsg, pb);
            task.execute(cf.Str_userId);
        }
        else
        {
            cf.snack_bar_Internet(listView, SavedCardsActivity.this);
        }

        // Each tap builds a new popup and its list view from scratch, overwriting the static
        // fields.
        btn_addnew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Vibrates for cf.Vib_Onclick_Ms as touch feedback before anything else.
                    cf.onbtvib(getApplicationContext(), cf.Vib_Onclick_Ms);

                    popupView = getLayoutInflater().inflate(R.layout.listvalue_type, null);
                    listvalue = (ListView) popupView.findViewById(R.id.list_value);

                    // An outside-touchable popup needs a background drawable set for touches
                    // outside it to dismiss it, which is why an empty BitmapDrawable is set.
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    isPopupshowing = true;


                    if(cf.IsInternetOn())
                    {
                        // The popup is not shown here. It is passed to CardTypeTask with its list,
                        // the anchor button and the trip details.
                        CardTypeTask cardtype = new CardTypeTask(SavedCardsActivity.this, popupWindow, btn_addnew, listvalue
                                , str_distance, str_fare, str_date, str_time, str_cartype, str_bookingType, str_paytype);
                        cardtype.execute();
                    }
                    else
                    {
                        Toast.makeText(SavedCardsActivity.this, "Please enable internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    // Any failure while building the popup is only printed; the user sees nothing.
                    System.out.println("Adding card alert exception="+e.getMessage());
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logo_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The logo item from logo_menu is disabled each time the menu is prepared, so it appears
        // but cannot be tapped.
        menu.findItem(R.id.menu_item).setEnabled(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The single exit path shared by the toolbar arrow and the hardware back key.
     */
    public void back()
    {
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key closes the activity through back() and returns false. Every other key goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            back();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Background fetch of the user's saved cards. It takes the user id as its only parameter and
     * yields the "product" array, or null.
     */
    private class task extends AsyncTask<String, Void, JSONArray>
    {
        ListView list;
        TextView tv_msgNo;
        ProgressBar progressBar;

        public task(ListView listView, TextView tv_noMsg, ProgressBar progressBar)
        {
            this.list = listView;
            this.tv_msgNo = tv_noMsg;
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected JSONArray doInBackground(String... params)
        {
            // Stays null on any exception, or when success is not 1, and onPostExecute treats null
            // as having no cards.
            JSONArray product_array = null;
            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                // The endpoint is the concatenation of cf.api and cf.php_SAVED_CARDS.
                HttpPost postMethod = new HttpPost(cf.api + cf.php_SAVED_CARDS);

                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("userid", params[0]));

                System.out.println("saved card task params[0]= "+params[0]);

                // The request is a form-encoded UTF-8 body with a single field, userid.
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

                ResponseHandler<String> val = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for status codes of
                // 300 and above. The catch below swallows that, so the result stays null.
                String response = httpClient.execute(postMethod, val);

                System.out.println("saved card task response received");

                JSONObject jsonobject = new JSONObject(response);
                // success arrives as a string. A non-numeric value makes parseInt throw, which
                // also leaves the result null.
                String  success = jsonobject.getString("success");

                if (Integer.parseInt(success) == 1)
                {

                    product_array = jsonobject.getJSONArray("product");

                }
                else if (Integer.parseInt(success) == 0)
                {
                }
            }
            catch (Exception e)
            {
                System.out.println("saved card task Exception="+e.getMessage());
            }
            return product_array;
        }


        /**
         * Adds nothing; the progress bar was already shown in the constructor.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(JSONArray result)
        {
            super.onPostExecute(result);

            // Hidden whether or not cards arrived.
            progressBar.setVisibility(View.GONE);

            if (result != null)
            {
                try
                {
                    System.out.println("saved card task post exc= "+result.length());

                    // Card fields are collected as "~"-separated strings, then split into arrays
                    for (int p = 0; p < result.length(); p++)
                    {
                        JSONObject object = result.getJSONObject(p);

                        // Example: cards with brands Visa and Master make str_Brand equal to
                        // "Visa~Master~".
                        str_Brand = str_Brand + object.getString("brand") + "~";
                        str_alies = str_alies + object.getString("alias") + "~";
                        str_name = str_name + object.getString("name") + "~";
                        str_cvc = str_cvc + object.getString("cvc") + "~";
                        str_expDate = str_expDate + object.getString("expdate") + "~";
                        str_cardNumber = str_cardNumber + object.getString("cardno") + "~";
                        str_autoid = str_autoid + object.getString("autoid") + "~";
                    }

                    // A limit of -1 keeps the trailing empty string, so "Visa~Master~" becomes
                    // ["Visa","Master",""], which is 3 entries for 2 cards. For zero cards, ""
                    // becomes [""]. The adapter count comes from result.length(), so the extra
                    // entry is never drawn.
                    arr_Brand = str_Brand.split("~", -1);
                    arr_alies = str_alies.split("~", -1);
                    arr_name = str_name.split("~", -1);
                    arr_cvc = str_cvc.split("~", -1);
                    arr_expDate = str_expDate.split("~", -1);
                    arr_cardNumber = str_cardNumber.split("~", -1);
                    arr_autoid = str_autoid.split("~", -1);

                    // The adapter gets only a row count; it reads card data from the activity's
                    // arrays, which must be filled before this line.
                    list.setAdapter(new EfficientAdapter(SavedCardsActivity.this, result.length()));

                    // An empty array still gets an adapter with zero rows, and the no-cards
                    // message is shown as well.
                    if (result.length() == 0)
                    {
                        tv_msgNo.setVisibility(View.VISIBLE);
                    }

                    // The row click handler is installed only after the card data has been parsed.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id)
                        {
                            try
                            {
                                // The dialog is not cancelable, so the back key does not close it;
                                // only its two buttons do.
                                final Dialog add_dialog = new Dialog(SavedCardsActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
                                add_dialog.setCancelable(false);
                                add_dialog.getWindow().setContentView(R.layout.custom_dialog);
                                add_dialog.show();

                                TextView text1 = (TextView)add_dialog.findViewById(R.id.textView1);
                                TextView text2 = (TextView)add_dialog.findViewById(R.id.textView2);
                                TextView text3 = (TextView)add_dialog.findViewById(R.id.textView3);

                                text1.setText("ALERT!!!");
                                text3.setText("Do you want to confirm booking?");

                                // The button with id cancelbtn is the one that confirms the
                                // booking.
                                Button btn_yes = (Button)add_dialog.findViewById(R.id.cancelbtn);

                                    btn_yes.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            try
                                            {
                                                add_dialog.dismiss();

                                                if (cf.IsInternetOn())
                                                {
                                                    // position is both the row index and the array
                                                    // index, so arr_Brand[position] and
                                                    // arr_autoid[position] belong to the tapped card.
                                                    OrderIDTask orderid = new OrderIDTask(view, position, SavedCardsActivity.this
                                                            , cf.Str_userId, str_distance, str_fare, str_date, str_time, str_cartype
                                                            , str_bookingType, arr_Brand[position], str_paytype, arr_autoid[position]);
                                                    orderid.execute();
                                                }
                                                else
                                                {
                                                    Toast.makeText(SavedCardsActivity.this, "Please enable internet connection", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                System.out.println("calling booking method error="+e.getMessage());
                                            }
                                        }
                                    });

                                // The button with id okbtn only closes the dialog without booking.
                                Button btn_no = (Button)add_dialog.findViewById(R.id.okbtn);

                                    btn_no.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            add_dialog.dismiss();
                                        }
                                    });

                            }
                            catch (Exception e)
                            {
                                System.out.println("booking confirmation alerterror" + e.getMessage());
                                // Shows the raw exception message to the user as a long toast.
                                Toast.makeText(SavedCardsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    System.out.println("saved card task= "+e.getMessage());
                }
            }
            else
            {
                // Reached when the request failed or success was not 1; the no-cards message is
                // shown.
                tv_msgNo.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * List adapter for saved cards. It has no data of its own beyond a count and reads the outer
     * activity's parallel arrays by position.
     */
    class EfficientAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        /**
         * holder and cnView are overwritten on every getView call, so they only ever refer to the
         * row most recently drawn.
         */
        ViewHolder holder;
        Context context;
        int length = 0;
        View cnView;

        public EfficientAdapter(Context con, int length)
        {
            this.context = con;
            this.length = length;
            inflater = LayoutInflater.from(con);
        }

        @Override
        public int getCount() {
            return length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, boxed as an Integer, not a card object.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // New rows are inflated and their views cached in a ViewHolder tag. Recycled rows
            // reuse the cached holder instead of calling findViewById again.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listitem_savedcard, null);

                holder.img_back = (ImageView) convertView.findViewById(R.id.img_backk);

                holder.tv_brand = (TextView) convertView.findViewById(R.id.tv_brand);
                holder.tv_cardNumber = (TextView)convertView.findViewById(R.id.tv_cardNumber);

                convertView.setTag(holder);

                this.cnView = convertView;
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();

                this.cnView = convertView;
            }


            // This is a substring test on five fields; alias and cvc are not checked. A brand of
            // "Visa" passes, while a field that is exactly "null" or merely contains that text
            // fails.
            if (!arr_Brand[position].contains("null") && !arr_cardNumber[position].contains("null")
                    && !arr_autoid[position].contains("null") && !arr_name[position].contains("null")
                        && !arr_expDate[position].contains("null"))
            {
                holder.tv_brand.setText(Html.fromHtml(arr_Brand[position]));
                holder.tv_cardNumber.setText(Html.fromHtml(arr_cardNumber[position]));

                // Spaces become %20 so the brand can be used as a path segment: "American Express"
                // becomes "American%20Express".
                String brandUrl = arr_Brand[position].replace(" ", "%20");
                System.out.println("image url " + brandUrl);

                // The image URL is a fixed image path with the encoded brand appended, passed to
                // cf.image with the row's image view.
                cf.image(this.context, "http://www.app-host.example/apps/android/images/pay/" + brandUrl, holder.img_back);
            }
            else
            {
                // Strip "null" placeholders from the card fields before showing them
                arr_Brand[position] = arr_Brand[position].replace("null", "");
                // The cleaned values are written back into the shared arrays, so a later getView
                // for this row takes the first branch. A booking from this row also sends the
                // cleaned brand and autoid. Example: "null" becomes "" and "Visa null" becomes
                // "Visa ".
                arr_cardNumber[position] = arr_cardNumber[position].replace("null", "");
                arr_autoid[position] = arr_autoid[position].replace("null", "");
                arr_name[position] = arr_name[position].replace("null", "");
                arr_expDate[position] = arr_expDate[position].replace("null", "");

                holder.tv_brand.setText(Html.fromHtml(arr_Brand[position]));
                holder.tv_cardNumber.setText(Html.fromHtml(arr_cardNumber[position]));

                String brandUrl = arr_Brand[position].replace(" ", "%20");
                System.out.println("image url " + brandUrl);

                cf.image(this.context, "http://www.app-host.example/apps/android/images/pay/" + brandUrl, holder.img_back);
            }

            return convertView;
        }

        /**
         * Caches one row's image and text views so recycled rows skip the view lookups.
         */
        class ViewHolder
        {
            ImageView img_back;

            TextView tv_brand, tv_cardNumber;
        }
    }
}
