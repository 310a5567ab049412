/*
 * Fetches the signed-in user's offers from the server and lists them. onCreateView resolves the
 * context and user, checks connectivity and starts offertask with the user id and email. The task
 * posts both as form fields, keeps the "product" array only when "success" is 1, and flattens each
 * object's fields into tilde-joined strings. It then splits those strings into the parallel arr_
 * fields that EfficientAdapter reads by row position, so the arrays must be filled before the
 * adapter is set. Any failure, or an empty result, reveals the message view instead.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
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

/**
 * Suppresses the lint check that flags fragments with constructors taking arguments.
 */
@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OffersFragment extends Fragment {

    /**
     * Null only after the no-arg constructor, which is how onCreateView tells that context and
     * user still have to be looked up.
     */
    Context con;
    CommonFunction cf;
    String str_message = "",Userid="",str_email="";

    /**
     * Accumulators: each offer adds one value and a "~" to each string, in the order the server
     * returned the offers.
     */
    String str_promocode="",str_promoMsg="",str_promoDesc="",str_usedCount="",str_totalCount="",str_expDate="",str_amt="",str_Benifit="";
    /**
     * Parallel arrays indexed by list position; they stay null until the task succeeds, and the
     * adapter is only created after they are set.
     */
    String[]arr_promocode=null;
    String[]arr_promoMsg = null;
    String[]arr_promoDesc = null;
    String[]arr_usedCount = null;
    String[]arr_totalCount = null;
    String[]arr_expDate = null;
    String[]arr_amt = null;
    String[]arr_Benifit = null;


    /**
     * The context and user given here are used as they are; with a non-null context, onCreateView
     * skips the static fallback.
     */
    public OffersFragment(Context context, @NonNull String userid, @NonNull String email)
    {
        this.con=context;
        this.Userid=userid;
        this.str_email=email;
    }

    /** The system restores the fragment through this one; onCreateView then takes the host and the user as MainActivity passes them. */
    public OffersFragment()
    {
        // The null context is the marker onCreateView checks for.
        this(null,"","");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_offers, container, false);
        // Falls back to the host activity and the values held statically in CommonFunction.
        if (con == null)
        {
            con = getActivity();
            Userid = CommonFunction.Str_userId;
            str_email = CommonFunction.Str_email;
        }
        // Must exist before the connectivity check, because the task reads cf.api and the adapter
        // calls cf.image.
        cf = new CommonFunction(con);

        ListView list =(ListView)rootView.findViewById(R.id.listView);
        TextView tv_msg =(TextView)rootView.findViewById(R.id.tv_msg);
        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.pb_savedcard);

        if (cf.IsInternetOn())
        {
            offertask ofText = new offertask(list,tv_msg,pb);
            // The argument order matters: doInBackground reads the user id as params[0] and the
            // email as params[1].
            ofText.execute(Userid,str_email);
        }
        else
        {
            tv_msg.setText(con.getResources().getString(R.string.ab_NoInterNet));
        }

        return  rootView;
    }


    /**
     * Holds only the row count; each row's content is read from the fragment's arr_ fields at bind
     * time.
     */
    class EfficientAdapter extends BaseAdapter
    {
        int length=0;
        LayoutInflater inflater;
        Context context;
        ViewHolder holder;

        View cnView;

        public EfficientAdapter(Context con,int len)
        {
            context = con;
            length=len;
            inflater = LayoutInflater.from(context);// Getting Service Of Layout Inflater
        }

        public int getCount() {
            return length;
        }

        /**
         * There is no separate item object, so the position itself is returned.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a reused convertView is cleared first, so a row whose used count has
         * reached the total count shows blank, not an earlier offer's content.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated only when there is nothing to recycle; its views are cached in
            // a ViewHolder on the tag so later binds skip findViewById.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.offers_listitem, null);

                holder.img_offer = (ImageView)convertView.findViewById(R.id.img_offer);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);

                convertView.setTag(holder);
                cnView=convertView;
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
                cnView=convertView;
            }
            holder.tv_title.setText("");
            holder.tv_message.setText("");
            // Any Picasso request still pending for this ImageView is cancelled before the
            // placeholder goes in.
            Picasso.with(context).cancelRequest(holder.img_offer);
            holder.img_offer.setImageResource(R.drawable.placeholder_offer);

            // Any "null" field is cleaned up before the offer is shown
            if(arr_promocode[position].contains("null") || arr_promoMsg[position].contains("null")
                    || arr_promoDesc[position].contains("null") || arr_usedCount[position].contains("null")
                    || arr_totalCount[position].contains("null") || arr_expDate[position].contains("null")
                    || arr_amt[position].contains("null") || arr_Benifit[position].contains("null"))
            {
                // A single "null" in any field triggers the cleanup of all of them; replace is a
                // no-op on the others. The counts get "0" rather than "" so parseInt below still
                // has a number. The arrays are rewritten in place, so when this row binds again
                // the check fails and the else branch runs with the same values.
                arr_promocode[position]=arr_promocode[position].replace("null","");
                arr_promoMsg[position]=arr_promoMsg[position].replace("null","");
                arr_promoDesc[position]=arr_promoDesc[position].replace("null","");
                arr_usedCount[position]=arr_usedCount[position].replace("null","0");
                arr_totalCount[position]=arr_totalCount[position].replace("null","0");
                arr_expDate[position]=arr_expDate[position].replace("null","");
                arr_amt[position]=arr_amt[position].replace("null","");
                arr_Benifit[position]=arr_Benifit[position].replace("null","");



                // Example: usecount "null" and totalcount "5" become 0 and 5, so 0 < 5 and the
                // offer is shown.
                if(Integer.parseInt(arr_usedCount[position])<Integer.parseInt(arr_totalCount[position]))
                {
                    holder.tv_title.setText(Html.fromHtml(arr_promoMsg[position]));
                    holder.tv_message.setText(Html.fromHtml(arr_promoDesc[position]));
                    // The image is looked up by the promo code plus ".png" under a fixed path.
                    cf.image(context,"http://www.promo-images.example/webportal/promo/offers/"+arr_promocode[position]+".png",holder.img_offer);
                }



            }
            else
            {
                // Example: usecount 2 and totalcount 5 show the offer, while 5 and 5 leave the row
                // as cleared above.
                if(Integer.parseInt(arr_usedCount[position])<Integer.parseInt(arr_totalCount[position]))
                {
                    holder.tv_title.setText(Html.fromHtml(arr_promoMsg[position]));
                    holder.tv_message.setText(Html.fromHtml(arr_promoDesc[position]));
                    cf.image(context,"http://www.promo-images.example/webportal/promo/offers/"+arr_promocode[position]+".png",holder.img_offer);
                }
            }
            return convertView;
        }

        class ViewHolder
        {
            TextView tv_code,tv_title,tv_message;
            ImageView img_offer;
        }
    }

    /**
     * Runs the request off the UI thread and builds the list on it; the views it updates are
     * passed in from onCreateView.
     */
    private class offertask extends AsyncTask<String, Void, JSONArray>
    {
        ListView list;
        TextView tv_msgNo;
        ProgressBar progressBar;

        public offertask(ListView listView,TextView tv_noMsg,ProgressBar pb)
        {
            list= listView;
            tv_msgNo=tv_noMsg;
            progressBar=pb;
            // The spinner is shown as soon as the task is constructed, before execute runs.
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected JSONArray doInBackground(String... params)
        {
            // Stays null for a network error, an HTTP error status, unparsable JSON or any
            // "success" value other than 1; onPostExecute treats each of these as no offers.
            JSONArray dataJsonArr = null;
            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(cf.api + cf.php_GET_OFFER_DETAILS);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("userid", params[0]));
                nameValuePairs.add(new BasicNameValuePair("emailid", params[1]));
                System.out.println("Offers task params[0]= "+params[0]);
                System.out.println("Offers task params[1]= "+params[1]);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for statuses of 300
                // and above, which the catch below absorbs.
                String response = httpClient.execute(httpPost, responseHandler);
                System.out.println("Offers task response= "+response);
                JSONObject json = new JSONObject(response);
                // getString also accepts a numeric value and returns it as text, so both 1 and "1"
                // pass the check.
                String sucess = json.getString("success");
                if (Integer.parseInt(sucess) == 1)
                {
                    dataJsonArr = json.getJSONArray("product");


                } else if (Integer.parseInt(sucess) == 0) {



                }
            } catch (Exception e) {
                // Every exception ends here, and the method returns whatever dataJsonArr holds at
                // that point.
                System.out.println("Offers task Exception=" + e.getMessage());
            }
            return dataJsonArr;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(JSONArray jsonarr)
        {
            super.onPostExecute(jsonarr);
            // The spinner is hidden in every outcome, before the result is checked.
            progressBar.setVisibility(View.GONE);
            if (jsonarr!=null)
            {
                try {
                    System.out.println("Offers task post exc= "+jsonarr);
                    str_promocode="";str_promoMsg="";str_promoDesc="";str_usedCount="";str_totalCount="";str_expDate="";str_amt="";str_Benifit="";

                    for (int i = 0; i < jsonarr.length(); i++)
                    {
                        // A missing key makes getString throw and sends control to the catch
                        // below; a JSON null comes back as the text "null", which getView later
                        // cleans up.
                        JSONObject obj = jsonarr.getJSONObject(i);

                            // These strings are reset above, so running this task a second time
                            // on the same fragment does not append to the old offers.
                            str_promocode+=obj.getString("procode")+"~";
                            str_promoMsg+=obj.getString("msg")+"~";
                            str_promoDesc+=obj.getString("prodesc")+"~";
                            str_usedCount+=obj.getString("usecount")+"~";
                            str_totalCount+=obj.getString("totalcount")+"~";
                            str_expDate+=obj.getString("expdate")+"~";
                            str_amt+=obj.getString("amt")+"~";
                            str_Benifit+=obj.getString("benifts")+"~";

                    }

                    // String.split drops trailing empty strings, so the fields that may be empty
                    // keep them (limit -1) and hold an entry for every offer; the promo code is
                    // never empty and gives the offer count.
                    arr_promocode=str_promocode.split("~");
                    // Example: two offers whose messages are "Hi" and "" give "Hi~~", which splits
                    // into ["Hi", "", ""]. The extra trailing entry is never read, because the row
                    // count comes from the promo codes.
                    arr_promoMsg=str_promoMsg.split("~",-1);
                    arr_promoDesc=str_promoDesc.split("~",-1);
                    arr_usedCount=str_usedCount.split("~",-1);
                    arr_totalCount=str_totalCount.split("~",-1);
                    arr_expDate=str_expDate.split("~",-1);
                    arr_amt=str_amt.split("~",-1);
                    arr_Benifit=str_Benifit.split("~",-1);

                    // Splitting an empty string yields one empty entry, so no offers means zero rows
                    int count = str_promocode.isEmpty() ? 0 : arr_promocode.length;

                    // The adapter takes a fresh inflater from the activity's context.
                    list.setAdapter(new EfficientAdapter(getActivity(),count));

                    // The message is only ever made visible; this task never hides it again.
                    if(count==0)
                    {
                        tv_msgNo.setVisibility(View.VISIBLE);
                    }

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> parent, View view,int position,long id)
                        {

                        }

                    });

                }
                catch(Exception e)
                {
                    // A parse failure partway through leaves earlier lists and adapters untouched
                    // and reveals the message.
                    System.out.println("Offers task= "+e.getMessage());
                    tv_msgNo.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                tv_msgNo.setVisibility(View.VISIBLE);
            }
        }

    }




}
