package com.valrorex.valrorex_customer.DataBase;

import android.content.Context;

/**
 * Helper for the state/county data; LoginActivity only constructs it.
 */
public class DataBaseHelper_statecounty {
    /**
     * Only keeps the context it was given.
     */
    Context con;

    public DataBaseHelper_statecounty(Context con) {
        this.con = con;
    }
}
