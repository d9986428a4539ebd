/*
 * Static helpers shared by the messenger UI: status bar and screen size lookups, theme attribute
 * resolution, styled snackbars, letter avatars with hash-based colours, and network state checks.
 * It also holds a blocking JSON fetch, relative message time labels, phone and fingerprint
 * formatting, brand code mapping and small string and cursor helpers. Most methods stand alone.
 * The theme helpers feed the snackbar and avatar code, and getAvatarColor keeps its colour palette
 * in a static field after the first call.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.gateway.Brand;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;

import de.greenrobot.dao.DbUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing a set of utility methods.
 */
public class Utils {

    /**
     *  Delta used for float comparison.
     */
    private static final float DELTA = 0.001f;

    /**
     * Marker for the gravity argument of showCustomSnackbar; it is kept only in source and lists
     * no allowed values, so it documents intent without restricting callers.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SnackbarAlignMode {
    }

    /**
     * Avatar palette, filled lazily by getAvatarColor and then reused for the whole process, even
     * when a later call passes a context with another theme.
     */
    private static int[] sColors;

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Asks the platform's own resources for the status bar height dimension; getIdentifier
        // returns 0 when the name isn't found.
        int resourceId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        // The fallback converts 25 dp to pixels with rounding: at density 2.0, 25 * 2.0 + 0.5 =
        // 50.5, truncated to 50.
        if (result <= 0) {
            //The normal status bar height in 160 density
            result = (int) ((25 * context.getResources()
                    .getDisplayMetrics().density) + 0.5f);
        }
        return result;
    }

    public static int getScreenWidth(FragmentActivity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Width in pixels of the activity's default display.
        display.getSize(size);
        return size.x;
    }

    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.MessengerTheme);
    }

    public static void showCustomSnackbar(Snackbar snackbar, Context context, @SnackbarAlignMode int gravity) {
        // Get themed context
        Context themedContext = getThemedContext(context);

        // Customize background
        View snackView = snackbar.getView();
        // Colours come from the messenger theme, not the caller's context, so the snackbar looks
        // the same whichever screen shows it.
        snackView.setBackgroundColor(getThemeColor(themedContext, R.attr.toastBackgroundColor));

        // Customize text color
        TextView snackTextView = (TextView) snackView.findViewById(R.id.snackbar_text);
        // Relies on the snackbar layout holding its text and action views under these IDs; both
        // are given the same title colour.
        snackTextView.setTextColor(getThemeColor(themedContext, R.attr.toastTitleColor));

        // Customize action button color
        TextView snackButtonView = (TextView) snackView.findViewById(R.id.snackbar_action);
        snackButtonView.setTextColor(getThemeColor(themedContext, R.attr.toastTitleColor));

        // Change position; -1 keeps the default one
        if (gravity != -1) {
            // The params are changed in place before show(), so the new gravity applies when the
            // view is laid out; the cast requires the snackbar view's params to be FrameLayout
            // params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();
            params.gravity = gravity;
        }

        // Show Snackbar
        snackbar.show();
    }

    public static void showCustomSnackbar(Snackbar snackbar, Context context) {
        showCustomSnackbar(snackbar, context, -1);
    }

    public static Drawable loadFakeCircularContactAvatar(Context context, String avatarName, String userJid, int avatarWidth, int avatarHeight) {
        TextDrawable avatar;
        // The unknown-user marker gets a bold "?" coloured by the JID, so different unknown users
        // still get different colours. Named contacts get their first letter coloured by the name,
        // so equal names share a colour. Width and height are passed to TextDrawable as dimension
        // resource IDs.
        if (Chat.UNKNOWN_USER.equals(avatarName)) {
            avatar =  TextDrawable.builder(context).widthRes(avatarWidth).heightRes(avatarHeight).bold().buildRound("?", getAvatarColor(context, userJid));
        }
        else {
            String contactName = getFirstCharUppercase(avatarName);
            avatar = TextDrawable.builder(context).widthRes(avatarWidth).heightRes(avatarHeight).buildRound(contactName, getAvatarColor(context, avatarName));
        }
        return avatar;
    }

    public static String getFirstCharUppercase(String someString) {
        // Empty input is returned as is; otherwise only the first character is kept, so "bob"
        // becomes "B".
        return someString.length() > 0 ?
                someString.substring(0, 1).toUpperCase()
                : someString;
    }

    public static int getAvatarColor(Context context, Object object) {
        if (sColors == null) {
            try {
                // The palette is an integer array resource referenced by a theme attribute. If it
                // can't be resolved, the resulting runtime exception is logged and six fixed
                // colours are used instead.
                sColors = context.getResources().getIntArray(getThemeResId(context, R.attr.contactPlaceholderColor));
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                // Fallback theme without contactPlaceholderColor attribute
                sColors = new int[]{Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.YELLOW};
            }
        }

        // The remainder keeps the hash's sign, so abs is needed: a hash of -7 with six colours
        // gives -7 % 6 = -1, index 1. The remainder is always smaller than the palette size, so
        // abs cannot overflow.
        return sColors[Math.abs(object.hashCode() % sColors.length)];
    }

    public static String cutStringAfterAt(final String str) {
        // Keeps the part before the first "@", so "user@host" becomes "user"; strings without "@"
        // come back unchanged, and null input throws.
        if (str.contains("@")) {
            return str.substring(0, str.indexOf("@"));
        }
        return str;
    }

    public static boolean isEmpty(final CharSequence str) {
        return (str == null || str.length() == 0);
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides only when the input method is active; the decor view's token targets the activity
        // window, whichever view has focus.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static boolean isOnline(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online means a network that is both connected and available; a network that is still
        // connecting is rejected here but accepted by isOnlineOrConnected.
        return ((netInfo != null) && netInfo.isConnected() && (netInfo.isAvailable()));
    }

    public static boolean isRoaming(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network at all, this returns true.
        return activeNetwork == null || activeNetwork.isRoaming();
    }

    public static boolean isOnlineOrConnected(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return ((netInfo != null) && netInfo.isConnectedOrConnecting());
    }

    /**
     * Network I/O runs on the calling thread, so this must not be called on the main thread, where
     * Android rejects network access. The whole body is read into memory, decoded as UTF-8 and
     * parsed as one JSON object; a body that is not an object throws JSONException.
     */
    public static JSONObject readJsonObject(final String url) throws IOException, JSONException {
        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Accept-Charset", "utf-8");
            final InputStream in = urlConnection.getInputStream();
            try {
                return new JSONObject(new String(DbUtils.readAllBytes(in), "UTF-8"));
            } finally {
                // An error on close is ignored so it cannot replace the parse result or an earlier
                // exception; the outer finally disconnects in every case.
                try {
                    in.close();
                } catch (final Exception e) {
                    // ignore
                }
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Checks run in this order. A message 1 to 2 days old, counted in 24-hour periods rather than
     * calendar days, shows the yesterday string. At 7 days or more it shows a short locale date,
     * from 2 to 7 days the weekday name, and under a day, including future times, hour and minute.
     * For example, 26 hours ago gives yesterday and 3 days ago gives a weekday.
     */
    public static String getLastMessageTimeDifferenceAsString(Resources resources, Clock clock, long messageTime) {
        String dateTimeText;
        if (Utils.isADayAgo(clock, messageTime)) {
            dateTimeText = resources.getString(R.string.yesterday);
        } else {
            DateFormat format;
            if (Utils.isAWeekAgoOrMore(clock, messageTime)) {
                format = DateFormat.getDateInstance(DateFormat.SHORT, resources.getConfiguration().locale);
            } else if (Utils.isTwoDaysAgoOrMore(clock, messageTime)) {
                format = new SimpleDateFormat("EEEE", resources.getConfiguration().locale);
            } else {
                format = new SimpleDateFormat("HH:mm", resources.getConfiguration().locale);
            }

            dateTimeText = format.format(new Date(messageTime));
        }
        return dateTimeText;
    }

    /**
     * Ages are compared in milliseconds, where TimeUnit.DAYS.toMillis(1) is 86,400,000.
     */
    private static boolean isADayAgo(Clock clock, long dateTime) {
        long now = clock.currentTimeMillis();
        long timeDiff = now - dateTime;
        return timeDiff >= TimeUnit.DAYS.toMillis(1) && timeDiff < TimeUnit.DAYS.toMillis(2);
    }

    private static boolean isAWeekAgoOrMore(Clock clock, long dateTime) {
        long now = clock.currentTimeMillis();
        long timeDiff = now - dateTime;
        return timeDiff >= TimeUnit.DAYS.toMillis(7);
    }

    private static boolean isTwoDaysAgoOrMore(Clock clock, long dateTime) {
        long now = clock.currentTimeMillis();
        long timeDiff = now - dateTime;
        return timeDiff >= TimeUnit.DAYS.toMillis(2);
    }


    /**
     * Tolerance comparison: 1.0 and 1.0005 differ by 0.0005, under 0.001, and count as equal; 1.0
     * and 1.002 do not.
     */
    public static boolean equals(float a, float b) {
        return Math.abs(a - b) < DELTA;
    }

    public static String formatPhone(String phone, Resources resources) {
        // The locale's country serves as the default region for numbers without a leading "+"; a
        // number that cannot be parsed comes back exactly as given.
        String country = resources.getConfiguration().locale.getCountry();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, country);
            return phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return phone;
        }
    }

    /**
     * Returns the given String split into words of length max. 4, separated by a space.
     * Every 16 characters, the String is split by "\n" instead.
     */
    public static String splitFingerprintInTupleOfFour(String originalFingerprint) {

        int strLength = originalFingerprint.length();
        // The capacity is enough for all characters plus one separator per four of them.
        StringBuilder sb = new StringBuilder(strLength / 4 + strLength + strLength / 16 + 1);
        for (int i = 0; i < strLength; i += 4) {
            int next4chars = i + 4;
            if (next4chars < strLength) {
                sb.append(originalFingerprint.substring(i, next4chars));
            } else {
                sb.append(originalFingerprint.substring(i, strLength));
            }

            // A separator follows every group except the last, and a newline replaces the space
            // after each 16th character. For example, "0123456789ABCDEFGHIJ" becomes "0123 4567
            // 89AB CDEF\nGHIJ"; a short last group is kept whole, and empty input gives an empty
            // string.
            if (next4chars < strLength) {
                if (next4chars % 16 == 0) {
                    sb.append("\n");
                } else {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            // Reads this app's own package info; if the lookup fails, the stack trace is logged
            // and an empty name is returned.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    public static int getThemeColor(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);

        // Inline colour values are returned directly; anything else is taken as a colour resource
        // reference, and ContextCompat throws if that ID does not name one.
        if (typedValue.type == TypedValue.TYPE_INT_COLOR_ARGB8
                || typedValue.type == TypedValue.TYPE_INT_COLOR_RGB8
                || typedValue.type == TypedValue.TYPE_INT_COLOR_ARGB4
                || typedValue.type == TypedValue.TYPE_INT_COLOR_RGB4)
            return typedValue.data;
        else
            return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Returns the resource ID the theme attribute points to after following references;
     * getThemeDrawable below performs exactly the same lookup.
     */
    public static int getThemeResId(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.resourceId;
    }

    public static int getThemeDrawable(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.resourceId;
    }

    public static void goToAppSettings(Fragment fragment) {
        // Opens the system details screen for this app, addressed by a "package:" URI; the flags
        // start it in a fresh task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        String packageName = fragment.getContext().getPackageName();
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fragment.startActivity(intent);
    }


    public static void runOnMainThread(final Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs later on the main loop and
        // never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static int getSharedLibsBrand(final String backendBrand) {
        // Returns code 4 for an empty or unrecognised backend value; the two recognised brands map
        // to 0 and 1.
        int sharedLibsBrand = 4;
        if (!TextUtils.isEmpty(backendBrand)) {
            final Brand registeredBrand = Brand.fromBackendValue(backendBrand);
            if (registeredBrand == Brand.GMX) {
                sharedLibsBrand = 0;
            } else if (registeredBrand == Brand.WEB_DE) {
                sharedLibsBrand = 1;
            }
        }

        return sharedLibsBrand;
    }

    /**
     * Reverse mapping: 1 gives the brand coded 1 above; 0, 2, 5 and 6 all give the brand coded 0;
     * every other code, including the default 4, gives UNKNOWN.
     */
    public static Brand fromSharedLibsBrand(int sharedLibsBrand) {
        Brand brand = Brand.UNKNOWN;
        switch (sharedLibsBrand) {
            case 1:
                brand = Brand.WEB_DE;
                break;
            case 0:
                brand = Brand.GMX;
                break;
            case 2:
                brand = Brand.GMX;
                break;
            case 5:
                brand = Brand.GMX;
                break;
            case 6:
                brand = Brand.GMX;
                break;
        }
        return brand;
    }

    public static String getSelectedContactId(Cursor cursor) {
        // The cursor must be positioned on a row; when the JID column is null or empty, the phone
        // number column supplies the ID instead.
        String id = cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID));
        if (TextUtils.isEmpty(id)) {
            id = cursor.getString(cursor.getColumnIndex(Database.COLUMN_PHONE_NUMBER));
        }
        return id;
    }

}
