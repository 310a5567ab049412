/*
 * Shows a share screen with two ways to pass on the app. A Facebook share button is preloaded with
 * a fixed link, and a second button sends a text from resources straight to WhatsApp, with a toast
 * when that app is missing. The context given to the constructor is used to initialise the
 * Facebook SDK and CommonFunction before the views are set up. onBackPressed opens MainActivity
 * again.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.valrorex.valrorex_customer.Activity.MainActivity;
import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

/**
 * Suppresses the lint check that flags fragments with constructors taking arguments.
 */
@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ShareFragment extends Fragment {

    /**
     * Set only by the constructor; it is the context used for the SDK and CommonFunction.
     */
    Context con;
    CommonFunction cf;
    String str_message = "", Userid="";
    int show_handler =0;

    public ShareFragment(Context c, String userid)
    {
        this.con=c;
        this.Userid=userid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Done before inflating, because the layout holds the SDK's ShareButton.
        FacebookSdk.sdkInitialize(con);
        View rootView = inflater.inflate(R.layout.frag_share, container, false);
        cf = new CommonFunction(con);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://www.cab-app.example/"))
                .build();

        ShareButton shareButton = (ShareButton) rootView.findViewById(R.id.share_button);
        shareButton.setShareContent(content);

        Button whatsapp=(Button)rootView.findViewById(R.id.btn_whatsapp);

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent sendIntent = new Intent();
                // Fixing the package sends the text only to WhatsApp; without it installed,
                // startActivity throws ActivityNotFoundException, which the catch turns into a
                // toast.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.content_whatsapp));
                sendIntent.setType("text/plain");
                try {
                    startActivity(sendIntent);
                }catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getActivity(),"please install whatsapp application on your device",Toast.LENGTH_SHORT).show();
                }


            }
        });

        return  rootView;
    }

    /**
     * Fragment has no back-press callback of its own, so this runs only when called directly; it
     * starts MainActivity as a new activity rather than popping a back stack.
     */
    public void onBackPressed() {
        back();
    }

    private void back()
    {
        // getActivity() is non-null only while the fragment is attached.
        Intent in = new Intent(getActivity().getBaseContext(), MainActivity.class);
        startActivity(in);
    }
}
