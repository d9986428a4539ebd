package meltarix.portal;

import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.R;

/**
 * Makes snackbars in the app's colours: dark background, white text and accent coloured action.
 */
public final class ColoredSnackbar {

    private ColoredSnackbar() {
    }

    public static Snackbar make(View view, int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view, resId, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.snackbarBackgroundColor));
        TextView text = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        text.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
        snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.snackbarActionColor));
        return snackbar;
    }
}
