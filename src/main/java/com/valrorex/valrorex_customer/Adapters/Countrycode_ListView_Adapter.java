/*
 * Feeds a ListView from two parallel string arrays, one row per country code. getCount takes the
 * row count from the code array, and getView fills each row with the name and the code at the same
 * index. The name array must be at least as long as the code array, or getView throws
 * ArrayIndexOutOfBoundsException for the later positions.
 */
package com.valrorex.valrorex_customer.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrorex.valrorex_customer.R;

public class Countrycode_ListView_Adapter extends BaseAdapter {
    Context context;
    String[] arraycountrycode;
    String[] arrayname;

    LayoutInflater inflater;

    public Countrycode_ListView_Adapter(Context context, String[] countrycode,
                                        String[] name) {
        this.context = context;
        this.arraycountrycode = countrycode;
        this.arrayname = name;
    }

    public int getCount() {
        // An empty code array gives zero rows, so getView is never called.
        return arraycountrycode.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View itemView = inflater.inflate(R.layout.countrycode_listview_item,
                parent, false);

        TextView tv_name = (TextView) itemView.findViewById(R.id.textView2);
        TextView tv_code = (TextView) itemView.findViewById(R.id.textView1);

        // textView2 shows the name and textView1 the code; changing the layout ids changes which
        // text shows where.
        tv_name.setText(arrayname[position]);
        tv_code.setText(arraycountrycode[position]);
        return itemView;
    }

}
