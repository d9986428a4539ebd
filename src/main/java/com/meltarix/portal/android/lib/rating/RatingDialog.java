package com.meltarix.portal.android.lib.rating;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.meltarix.portal.android.android.lib.R;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Launch-counting rating prompt. All state lives in the app's private SharedPreferences named
 * after the package, shared by every instance.
 */
public class RatingDialog extends DialogFragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private static final String PREF_NUMBER_OF_STARTS = "number_of_starts";
    private static final String PREF_FIRST_INSTALL_DATE = "date_of_install";
    private static final String PREF_RATING_DISABLED = "rating_disabled";

    public static final int ONE_WEEK = 7;
    public static final int DEFAULT_AMOUNT_OF_LAUNCHES = 10;

    public static final String TAG = "RatingDialog";
    protected SharedPreferences sharedPrefs;
    private RatingConditionInterface conditionInterface;

    /**
     * Counts this start and shows the Rating Dialog if all conditions are met and it is not already shown.
     *
     * @param context            the Context whose shared preferences are used
     * @param fragmentManager    The FragmentManager used to show the dialog
     *                           {@link #show(FragmentManager, String)}
     * @param conditionInterface the conditions for showing the dialog, or null for the defaults
     */
    public static void showRatingDialog(Context context, FragmentManager fragmentManager, RatingConditionInterface conditionInterface) {
        RatingDialog dialog = new RatingDialog();
        dialog.setConditionInterface(conditionInterface);

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The start is counted before the tag check, so a start is recorded even when the dialog
        // is already shown.
        if (dialog.shouldShowRatingDialog(sharedPreferences) && fragmentManager.findFragmentByTag(TAG) == null) {
            dialog.show(fragmentManager, TAG);
        }
    }

    /**
     * Acts only if the user disabled the prompt; it then clears the disabled flag and restarts
     * both the launch count and the day count from now.
     */
    public static void resetRatingDialog(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean isDisabled = sharedPreferences.getBoolean(PREF_RATING_DISABLED, false);

        if (isDisabled) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(PREF_NUMBER_OF_STARTS, 0);
            editor.putLong(PREF_FIRST_INSTALL_DATE, System.currentTimeMillis());
            editor.putBoolean(PREF_RATING_DISABLED, false);
            editor.apply();
        } else {
            Timber.d("Rating Dialog was not reseted because the dialog wasn't disabled ");
        }

    }

    /**
     * super.show throws IllegalStateException once the activity state is saved; this logs the
     * exception instead of crashing the caller.
     */
    @Override
    public void show(final FragmentManager managerIn, final String tag) {
        try {
            super.show(managerIn, tag);
        } catch (IllegalStateException e) {
            Timber.w(e, "Showing RatingDialog while Activity is closing");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-read here because an instance recreated by the framework lacks the preferences and
        // condition set by showRatingDialog.
        this.sharedPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        setFirstRunDate();
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        setCancelable(true);
        return builder
                .setTitle(R.string.app_rating_alert_dlg_title)
                .setView(R.layout.rating_dialog_content)
                .setNegativeButton(R.string.app_rating_alert_dlg_laterbutton, this)
                .setPositiveButton(R.string.app_rating_alert_dlg_ratebutton, this)
                .setNeutralButton(R.string.app_rating_alert_dlg_alreadyratedbutton, this)
                .setOnCancelListener(this)
                .create();
    }

    /**
     * Every branch ends in dismissAllowingStateLoss, which also works after the activity state is
     * saved.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            // Negative Button was chosen
            case DialogInterface.BUTTON_NEGATIVE:
                // "Later" restarts the launch count and the day count, so the full wait applies
                // again.
                resetCounters();
                break;

            // Positive Button: open the Play Store, then disable Dialog
            case DialogInterface.BUTTON_POSITIVE:
                openPlayStore();
                disable();
                break;

            // Neutral Button: Disable Dialog
            case DialogInterface.BUTTON_NEUTRAL:
                disable();
                break;

            default:
                // do nothing
        }
        this.dismissAllowingStateLoss();
    }

    /**
     * updates the date of the first launch if not set already
     */
    private void setFirstRunDate() {
        // A stored value of 0 means no date; an existing date is never overwritten here.
        long firstRun = sharedPrefs.getLong(PREF_FIRST_INSTALL_DATE, 0);
        if (firstRun == 0) {
            sharedPrefs.edit().putLong(PREF_FIRST_INSTALL_DATE, getCurrentTime()).apply();
        }
    }

    /**
     * A null argument falls back to the defaults: 7 days and more than 10 starts. This must be
     * called before shouldShowRatingDialog, which dereferences the condition.
     */
    public void setConditionInterface(RatingConditionInterface rci) {
        this.conditionInterface = rci == null ? new DefaultRatingCondition() : rci;
    }

    protected void resetCounters() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(PREF_NUMBER_OF_STARTS, 0);
        editor.putLong(PREF_FIRST_INSTALL_DATE, getCurrentTime());
        editor.apply();
    }

    /**
     * Writes to the same preferences file as sharedPrefs, since both are named after the package
     * in private mode.
     */
    protected void disable() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_RATING_DISABLED, true);
        editor.apply();
    }

    protected void openPlayStore() {
        final String appPackageName = getActivity().getPackageName();
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            Timber.i(anfe, "ActivityNotFound");
            // Used when no app handles the market: scheme; the web URL opens in any browser. This
            // second start is not guarded.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Also records this start as a side effect, so call it once per launch.
     */
    public boolean shouldShowRatingDialog(SharedPreferences sharedPreferences) {
        this.sharedPrefs = sharedPreferences;
        setFirstRunDate();
        int numOfLaunches = this.sharedPrefs.getInt(PREF_NUMBER_OF_STARTS, 0);
        updateNumberOfStarts(numOfLaunches);
        boolean isDisabled = sharedPrefs.getBoolean(PREF_RATING_DISABLED, false);

        // The launch count is checked against the value read before the increment, plus one for
        // this start.
        return hasEnoughStarts(numOfLaunches)
                && hasEnoughDaysPassed()
                && conditionInterface.shouldShowRating()
                && !isDisabled;
    }

    /**
     * Stores the passed count plus one; the caller's local value stays unchanged.
     */
    protected void updateNumberOfStarts(int numOfLaunches) {
        SharedPreferences.Editor editor = this.sharedPrefs.edit();
        editor.putInt(PREF_NUMBER_OF_STARTS, ++numOfLaunches);
        editor.apply();
    }

    protected boolean hasEnoughDaysPassed() {
        // Without a stored date "now" is used, so the check only passes when getDaysAfterStart()
        // is 0 or less.
        long before = sharedPrefs.getLong(PREF_FIRST_INSTALL_DATE, getCurrentTime()) + TimeUnit.DAYS.toMillis(conditionInterface.getDaysAfterStart());
        return getCurrentTime() >= before;
    }

    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * With the default of 10 the prompt becomes eligible on the 11th start: the 11th call reads
     * 10, and 10 + 1 > 10.
     */
    protected boolean hasEnoughStarts(int numOfLaunches) {
        return numOfLaunches + 1 > conditionInterface.getNumberOfNeededStarts();
    }

    /**
     * Cancelling counts the same as "Later".
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        resetCounters();
    }

    /**
     * default implementation containing the default values for the conditions
     */
    public static class DefaultRatingCondition implements RatingConditionInterface {

        @Override
        public boolean shouldShowRating() {
            return true;
        }

        @Override
        public int getDaysAfterStart() {
            return ONE_WEEK;
        }

        @Override
        public int getNumberOfNeededStarts() {
            return DEFAULT_AMOUNT_OF_LAUNCHES;
        }
    }

    /**
     * this interface contains all the conditions needed for the RateDialog to show. Implement this to make the default implementation of
     * shouldShowRatingDialog return true, use the get Methods to provide custom checks. If you only want to use the defaults, use the
     * DefaultRatingCondition class
     */
    public interface RatingConditionInterface {

        /**
         * Sets  a special Condition to show the dialog
         *
         * @return false if the dialog should not be shown, true otherwise
         */
        boolean shouldShowRating();

        /**
         * Sets a timespan between now and the first start which has to have passed
         *
         * @return the time span in days
         */
        int getDaysAfterStart();

        /**
         * Sets a number of needed launches until the dialog is shown
         *
         * @return The minimum number of starts
         */
        int getNumberOfNeededStarts();

    }
}
