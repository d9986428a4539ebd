/*
 * Shows a full-screen list of countries; picking one passes it to a listener and closes the picker
 * by popping the back stack. The list comes from a Base64 string resource that holds JSON, which
 * is parsed with Gson, sorted, and then given a localized name and a flag drawable for each entry.
 * The toolbar title comes from the argument set in newInstance, and the close icon also pops the
 * back stack.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltarix.portal.mobilemessenger.gateway.contacts.ContactUtilities;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.data.Country;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.CountryPickerAdapter;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class CountryPickerFragment extends Fragment {

    /**
     * Used in onViewCreated to hide the soft keyboard.
     */
    @Inject
    InputMethodManager inputMethodManager;

    private static final String ARG_DIALOG_TITLE = "dialog_title";

    private CountryPickerListener countryPickerListener;

    /**
     * Receives the chosen country before the picker closes.
     */
    public interface CountryPickerListener {
        void onSelectCountry(Country country);
    }

    /**
     * The title argument set here is read in onViewCreated from getArguments with no null check.
     */
    public static CountryPickerFragment newInstance(final int dialogTitleRes) {
        final CountryPickerFragment picker = new CountryPickerFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_TITLE, dialogTitleRes);
        picker.setArguments(args);
        return picker;
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_country_picker, container, false);
    }

    @Override
    public void onViewCreated(final View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView countriesRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        countriesRecyclerView.setHasFixedSize(true);

        // The adapter gets its own listener, which forwards to countryPickerListener when one is
        // set and then pops the back stack, so a pick closes the picker even without a listener.
        final CountryPickerAdapter countryPickerAdapter = new CountryPickerAdapter(getActivity(), LayoutInflater.from(getActivity()), getAllCountries(), new CountryPickerListener() {
            @Override
            public void onSelectCountry(final Country country) {
                if (countryPickerListener != null) {
                    countryPickerListener.onSelectCountry(country);
                }
                getFragmentManager().popBackStack();
            }
        });
        countriesRecyclerView.setAdapter(countryPickerAdapter);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getArguments().getInt(ARG_DIALOG_TITLE));
        final Drawable closeIcon = DrawableTintUtils.tintDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_close),
                Utils.getThemeColor(getContext(), R.attr.navigationBarTintColor));
        toolbar.setNavigationIcon(closeIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getFragmentManager().popBackStack();
            }
        });
        // Hides any soft keyboard attached to this window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private List<Country> getAllCountries() {
        final String allCountriesCode = readEncodedJsonString(getActivity());
        final Type listType = new TypeToken<List<Country>>() {
        }.getType();
        final List<Country> allCountriesList = new Gson().fromJson(allCountriesCode, listType);

        // Collections.sort is stable, so entries that BY_PREFERRED ranks as equal keep their
        // BY_CODE_ALPHABETICAL order. For example, if BY_PREFERRED ranks only FR ahead, the list
        // AT, BE, FR becomes FR, AT, BE.
        Collections.sort(allCountriesList, Country.BY_CODE_ALPHABETICAL);
        Collections.sort(allCountriesList, Country.BY_PREFERRED); // sorting by preferred country (this has to be last sorting)

        // Names and icons are set after sorting, so the order depends on codes and preference, not
        // on the localized names.
        for (final Country country : allCountriesList) {
            country.setName(getCountryName(country.code, country.getName()));
            country.setIconRes(getCountryIconRes(country.code));
        }

        return allCountriesList;
    }

    /**
     * Decodes the Base64 resource and reads it as UTF-8 JSON text; if UTF-8 decoding throws, the
     * text stays "[]", which parses to an empty list.
     */
    private static String readEncodedJsonString(final Context context) {
        final byte[] data = Base64.decode(context.getResources().getString(R.string.countries_code), Base64.DEFAULT);
        String text = "[]";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore error
        }
        return text;
    }

    /**
     * Uses the country's display name in the current default locale when a locale exists for the
     * code and gives a non-empty name; otherwise it keeps the name from the JSON.
     */
    private String getCountryName(final String countryCode, final String defaultCountryName) {
        final Locale currentLocale = Locale.getDefault();
        String displayCountry;
        final Locale countryLocale = ContactUtilities.getCountryCodeLocale(countryCode);
        if (countryLocale != null) {
            displayCountry = countryLocale.getDisplayCountry(currentLocale);
            if (!TextUtils.isEmpty(displayCountry)) {
                return displayCountry;
            }
        }
        return defaultCountryName;
    }

    /**
     * Maps a code to a drawable named flag_ plus the lower-case code, for example "DE" to flag_de;
     * getIdentifier returns 0 when no such drawable exists, and Locale.US keeps the lower-casing
     * the same on every device locale.
     */
    private int getCountryIconRes(final String countryCode) {
        final String drawableName = "flag_" + countryCode.toLowerCase(Locale.US);
        return getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
    }

    /**
     * Without a listener, a pick only closes the picker.
     */
    public void setCountryPickerListener(final CountryPickerListener countryPickerListener) {
        this.countryPickerListener = countryPickerListener;
    }
}
