package com.meltarix.android.pgp.adapter;

import android.view.View;

/**
 * Receives clicks on the rows of {@link KeyRingAdapter} and on the share icon of the own key.
 */
public interface ItemClickListener {

    void onItemClicked(View view, int position);

    void onShareOwnPublicKeyClicked();
}
