/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.valrorex.valrorex_customer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valrorex.valrorex_customer.permission.C2D_MESSAGE";
    }
}
