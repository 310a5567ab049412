/*
 * Shows the new-booking screen: onCreateView inflates frag_newbooking without attaching it to the
 * container and returns it without wiring any views.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorex.valrorex_customer.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NewRideFragment extends Fragment {

    /**
     * The public no-argument constructor lets the system recreate the fragment after a
     * configuration change or process restart.
     */
    public NewRideFragment() {
        // Empty constructor required for fragment subclasses
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_newbooking, container,
                false);


        return rootView;
    }
}
