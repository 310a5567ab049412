/*
 * Shows a list of promotional offers fetched from a server and lets the user pick one as a coupon.
 * onCreate checks connectivity and starts offertask with the user id and email held by
 * CommonFunction. The task posts them as a form off the UI thread and reads a "success" flag and a
 * "product" array. Back on the UI thread, it flattens each offer field into a "~"-joined string
 * and splits each string into a parallel activity-level array. EfficientAdapter reads those arrays
 * by row position, so they must be filled before the adapter is set. Tapping a row saves that
 * row's promo code to shared preferences and closes the screen.
 */
package com.valrorex.valrorex_customer.Activity;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyCouponActivity extends AppCompatActivity {

    /**
     * Helper created in onCreate; it supplies the API base and endpoint, the stored user id and
     * email, and the image loader used by the adapter.
     */
    CommonFunction cf;
    Context con;
    String str_message = "";
    String Userid = "";
    String str_email = "";
    /**
     * Each str_ field collects one field of every offer, each value followed by "~"; onPostExecute
     * appends to them, starting from the empty initial value.
     */
    String str_promocode = "";
    String str_promoMsg = "";
    String str_promoDesc = "";
    String str_usedCount = "";
    String str_totalCount = "";
    String str_expDate = "";
    String str_amt = "";
    String str_Benifit = "";
    /**
     * Parallel arrays split from the str_ fields: index i in every array describes the same offer,
     * and list row i reads index i. They stay null until the task returns a result.
     */
    String[] arr_promocode=null;
    String[] arr_promoMsg=null;
    String[] arr_promoDesc=null;
    String[] arr_usedCount=null;
    String[] arr_totalCount=null;
    String[] arr_expDate=null;
    String[] arr_amt=null;
    String[] arr_Benifit=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_coupon);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        // Created before the task starts, since offertask and the adapter read cf's user id,
        // email, API fields and image loader.
        cf = new CommonFunction(this);
        cf.getDb(this);



        ListView list = (ListView) findViewById(R.id.listView);
        TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_savedcard);

        // Without a connection no task runs, so the list gets no adapter and the message view
        // shows the no-internet text instead.
        if (CommonFunction.IsInternetOn()) {
            // The task takes the views it updates and shows the progress bar in its constructor,
            // so the bar is visible from before execute until onPostExecute hides it.
            offertask exeoffers = new offertask(list,tv_msg,progressBar);
            exeoffers.execute(cf.Str_userId,
                    cf.Str_email);
        }else {
            tv_msg.setText(getResources().getString(R.string.ab_NoInterNet));
        }

    }
    /**
     * Both the toolbar up arrow and the hardware back key come here, so leaving without tapping an
     * offer writes no coupon.
     */
    private void back() {
        finish();

    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.logo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu is prepared; the logo item stays visible but disabled.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_item);
        mi.setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The row count comes from the constructor, not from the arrays, so every position below
     * length must be valid in all eight arrays.
     */
    class EfficientAdapter extends BaseAdapter {
        LayoutInflater inflater;
        /**
         * holder is a field reassigned on every getView call, so it refers only to the row being
         * built in that call.
         */
        ViewHolder holder;
        Context context;
        View cnView;
        int length = 0;

        class ViewHolder {
            ImageView img_offer;
            TextView tv_title,tv_message,tv_code;
        }

        public EfficientAdapter(Context con, int len) {
            this.context = con;
            this.length = len;
            inflater = LayoutInflater.from(con);
        }

        @Override
        public int getCount() {
            return length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by position alone; offer data is read from the activity's
            // arrays, not through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                // The new row is tagged with its holder so that a recycled view skips the
                // findViewById lookups.
                convertView = inflater.inflate(R.layout.offers_listitem, null);
                holder.img_offer = (ImageView)convertView.findViewById(R.id.img_offer);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
                convertView.setTag(holder);
                cnView = convertView;
            } else {
                holder = (ViewHolder) convertView.getTag();
                cnView = convertView;
            }
            // A recycled row is cleared first, so a used-up offer shows blank, not the row's
            // previous offer.
            holder.tv_title.setText("");
            holder.tv_message.setText("");
            Picasso.with(context).cancelRequest(holder.img_offer);
            holder.img_offer.setImageResource(R.drawable.placeholder_offer);

            // Strip "null" values from the server before showing the offer
            if (arr_promocode[position].contains("null") || arr_promoMsg[position].contains("null")
                    || arr_promoDesc[position].contains("null") || arr_usedCount[position].contains("null")
                    || arr_totalCount[position].contains("null") || arr_expDate[position].contains("null")
                    || arr_amt[position].contains("null") || arr_Benifit[position].contains("null")) {
                // Text fields lose "null" entirely, while the counts become "0" so that parseInt
                // still gets a number: usecount "null" with totalcount "5" becomes 0 < 5, and the
                // offer shows. The results are written back into the arrays, so a later getView
                // for the same position takes the else branch.
                arr_promocode[position] = arr_promocode[position].replace("null", "");
                arr_promoMsg[position] = arr_promoMsg[position].replace("null", "");
                arr_promoDesc[position] = arr_promoDesc[position].replace("null", "");
                arr_usedCount[position] = arr_usedCount[position].replace("null", "0");
                arr_totalCount[position] = arr_totalCount[position].replace("null", "0");
                arr_expDate[position] = arr_expDate[position].replace("null", "");
                arr_amt[position] = arr_amt[position].replace("null", "");
                arr_Benifit[position] = arr_Benifit[position].replace("null", "");

                // Rows are filled only while used is below total: usecount 3 and totalcount 5
                // shows the offer, 5 and 5 leaves the row blank.
                if (Integer.parseInt(arr_usedCount[position]) < Integer.parseInt(arr_totalCount[position])) {
                    holder.tv_title.setText(Html.fromHtml(arr_promoMsg[position]));
                    holder.tv_message.setText(Html.fromHtml(arr_promoDesc[position]));
                    // The image URL is built from the promo code and handed to cf.image; the
                    // cancel above has already dropped any earlier request for this view.
                    cf.image(context, "http://www.offers-host.example/webportal/promo/offers/" + arr_promocode[position] + ".png", holder.img_offer);

                }
            } else {
                // Same display rule for rows with no "null" values; parseInt needs both counts to
                // be plain integers.
                if (Integer.parseInt(arr_usedCount[position]) < Integer.parseInt(arr_totalCount[position])) {
                    holder.tv_title.setText(Html.fromHtml(arr_promoMsg[position]));
                    holder.tv_message.setText(Html.fromHtml(arr_promoDesc[position]));
                    cf.image(context, "http://www.offers-host.example/webportal/promo/offers/" + arr_promocode[position] + ".png", holder.img_offer);
                }
            }
            return convertView;
        }

    }

    /**
     * Posts the user's id and email in the background and builds the list from the result on the
     * UI thread; params must hold the id at index 0 and the email at index 1.
     */
    private class offertask extends AsyncTask<String, Void, JSONArray> {
        ListView list;
        TextView tv_msgNo;
        ProgressBar progressBar;

        public offertask(ListView listView,TextView tv_noMsg,ProgressBar pb) {
            list = listView;
            tv_msgNo = tv_noMsg;
            progressBar = pb;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            // Stays null unless the server answers with success 1, and onPostExecute treats null
            // as no offers.
            JSONArray json_ar = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(cf.api+cf.php_GET_OFFER_DETAILS);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
                nameValuePairs.add(new BasicNameValuePair("emailid", params[1]));
                System.out.println("Offers task params[0]= " + params[0]);
                System.out.println("Offers task params[1]= " + params[1]);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                // BasicResponseHandler returns the body as a string and throws for a status of 300
                // or above; that lands in the catch and leaves the result null.
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response = httpclient.execute(httppost, responseHandler);
                System.out.println("Offers task response= " + response);
                JSONObject myJson = new JSONObject(response);
                String status = myJson.getString("success");
                // success arrives as a string and is parsed; 0, any other number or a non-numeric
                // value all leave json_ar null, the last by way of the catch.
                if (Integer.parseInt(status) == 1) {
                    json_ar = myJson.getJSONArray("product");
                } else if (Integer.parseInt(status) == 0) {
                }
            } catch (Exception e) {
                // Network, HTTP and JSON failures are only logged; the method then returns null.
                System.out.println("Offers task Exception=" + e.getMessage());
            }
            return json_ar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONArray responsejson) {
            super.onPostExecute(responsejson);
            // Hidden before the result is checked, so it disappears on success and on failure
            // alike.
            progressBar.setVisibility(View.GONE);

            if (responsejson != null) {

                try {
                    System.out.println("Offers task post exc= " + responsejson);
                    // Offer fields are joined with "~" and split back into parallel arrays
                    for (int i = 0; i < responsejson.length(); i++) {
                        JSONObject json_obj = responsejson.getJSONObject(i);
                        // getString throws when a key is missing, which jumps to the catch below:
                        // the no-offers message shows and no adapter is set.
                        str_promocode = str_promocode + json_obj.getString("procode") + "~";
                        str_promoMsg = str_promoMsg + json_obj.getString("msg") + "~";
                        str_promoDesc = str_promoDesc + json_obj.getString("prodesc") + "~";
                        str_usedCount = str_usedCount + json_obj.getString("usecount") + "~";
                        str_totalCount = str_totalCount + json_obj.getString("totalcount") + "~";
                        str_expDate = str_expDate + json_obj.getString("expdate") + "~";
                        str_amt = str_amt + json_obj.getString("amt") + "~";
                        str_Benifit = str_Benifit + json_obj.getString("benifts") + "~";
                    }

                    // split drops trailing empty strings, so the trailing "~" added for the last
                    // offer yields no extra entry. The other fields may be empty, so they keep
                    // their empty entries (limit -1) and hold at least one entry per offer; the
                    // promo code is never empty and gives the offer count.
                    arr_promocode = str_promocode.split("~");
                    arr_promoMsg = str_promoMsg.split("~", -1);
                    arr_promoDesc = str_promoDesc.split("~", -1);
                    arr_usedCount = str_usedCount.split("~", -1);
                    arr_totalCount = str_totalCount.split("~", -1);
                    arr_expDate = str_expDate.split("~", -1);
                    arr_amt = str_amt.split("~", -1);
                    arr_Benifit = str_Benifit.split("~", -1);
                    // Splitting an empty string yields one empty entry, so no offers means zero rows
                    int count = str_promocode.isEmpty() ? 0 : arr_promocode.length;
                    // Two offers give str_promocode "A~B~", which splits to ["A","B"], so count is
                    // 2. str_promoMsg "x~y~" split with -1 gives ["x","y",""], and its extra last
                    // entry is never read.
                    list.setAdapter(new EfficientAdapter(ApplyCouponActivity.this, count));

                    // Only the empty case reveals the message; when there are offers, the message
                    // keeps whatever visibility the layout gives it.
                    if(count == 0){
                        tv_msgNo.setVisibility(View.VISIBLE);
                    }
                    // Set after the arrays are filled, so position indexes the same promo code
                    // that the row displays.
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Runs before CommonFunction.toEdit is read below.
                            CommonFunction.SharedPreference();
                            SharedPreferences.Editor toEdit = CommonFunction.toEdit;
                            // Stores the tapped row's promo code under the shared coupon key; a
                            // row left blank for being used up still holds its code and is stored
                            // the same way.
                            toEdit.putString(CommonFunction.TAG_SHARED_COUPON,arr_promocode[position]);
                            // commit writes synchronously, so the code is persisted before finish
                            // runs.
                            CommonFunction.toEdit.commit();

                            finish();
                        }
                    });


                } catch (Exception e) {
                    System.out.println("Offers task= " + e.getMessage());
                    tv_msgNo.setVisibility(View.VISIBLE);
                }
            } else {
                // A null result covers server failure, a non-success status and exceptions, all
                // shown as the same no-offers message.
                tv_msgNo.setVisibility(View.VISIBLE);
            }
        }
    }


}
