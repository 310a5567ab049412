package com.valrorex.valrorex_customer.Supports;

import android.content.Context;
import android.widget.TextView;

/**
 * A small count badge (a TextView); CurrentPlanActivity only declares a field of this type.
 */
public class BadgeView extends TextView {

	/**
	 * There is no (Context, AttributeSet) constructor, so this can't be inflated from XML.
	 */
	public BadgeView(Context context) {
		super(context);
	}
}
