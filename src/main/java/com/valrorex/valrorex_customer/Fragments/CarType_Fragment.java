/*
 * Shows the car-type screen: onCreateView only inflates frag_car_types without attaching it to the
 * container, and wires no views.
 */
package com.valrorex.valrorex_customer.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorex.valrorex_customer.R;

public class CarType_Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_car_types, container, false);
        return root;
    }
}
