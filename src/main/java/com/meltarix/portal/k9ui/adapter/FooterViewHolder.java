/*
 * Plain mutable holder for one TextView and one ProgressBar reference, with no behaviour of its
 * own.
 */
package com.meltarix.portal.k9ui.adapter;

import android.widget.ProgressBar;
import android.widget.TextView;

public class FooterViewHolder {
    public TextView main;
    public ProgressBar progress;
}
