/*
 * Lists countries in two groups, preferred first and then the rest, with one separator row between
 * them. Each country row shows an icon, a name and a dial code, and a click reports that country
 * to the listener. Positions below the preferred count map to preferred countries, the position
 * equal to it is the separator, and higher positions map into the other list shifted by one.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.Country;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class CountryPickerAdapter extends RecyclerView.Adapter<CountryPickerAdapter.ViewHolder> {

    public static final int VIEW_TYPE_COUNTRY = 0;
    public static final int VIEW_TYPE_SEPARATOR = 1;

    private final LayoutInflater layoutInflater;
    private final List<Country> preferredCountries;
    private final List<Country> otherCountries;
    private final CountryPickerFragment.CountryPickerListener countryPickerListener;
    private final String dialCodeFormat;

    public CountryPickerAdapter(Context context, LayoutInflater layoutInflater, List<Country> countries,
            CountryPickerFragment.CountryPickerListener countryPickerListener) {
        this.layoutInflater = layoutInflater;
        this.preferredCountries = new ArrayList<>();
        this.otherCountries = new ArrayList<>();

        // Called before the listener and the format string are assigned. That is harmless here,
        // because initCountries only sorts entries into the two lists.
        initCountries(countries);

        this.countryPickerListener = countryPickerListener;
        dialCodeFormat = context.getString(R.string.registration_dialCodeFormat);
    }

    /**
     * Rebuilds both lists but does not notify the RecyclerView, so the caller has to request a
     * refresh.
     */
    public void setCountries(List<Country> countries) {
        preferredCountries.clear();
        otherCountries.clear();

        initCountries(countries);
    }

    private void initCountries(List<Country> countries) {
        for (Country country : countries) {
            if (country.preferred) {
                preferredCountries.add(country);
            } else {
                otherCountries.add(country);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The separator sits exactly at the preferred count, so it comes first when no country is
        // preferred.
        return position == preferredCountries.size() ? VIEW_TYPE_SEPARATOR : VIEW_TYPE_COUNTRY;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the separator row, so an empty country list still yields one item.
        return preferredCountries.size() + otherCountries.size() + 1;
    }


    /**
     * For example, with 2 preferred and 3 other countries there are 6 items: position 2 is the
     * separator (null), and position 4 maps to otherCountries.get(4 - 2 - 1 = 1).
     */
    private Country getCountry(int position) {
        return position < preferredCountries.size() ? preferredCountries.get(position) :
                position > preferredCountries.size() ? otherCountries.get(position - preferredCountries.size() - 1) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_COUNTRY) {
            view = layoutInflater.inflate(R.layout.row_country, parent, false);
        } else if (viewType == VIEW_TYPE_SEPARATOR) {
            view = layoutInflater.inflate(R.layout.row_country_other, parent, false);
        } else {
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Separator rows have no country and bind nothing. That is why getCountry's null is never
        // dereferenced here.
        if (viewType != VIEW_TYPE_SEPARATOR) {
            final Country country = getCountry(position);
            holder.countryIcon.setImageResource(country.getIconRes());
            holder.countryName.setText(country.getName());
            renderDialCode(country.dialCode, holder.countryCode);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (countryPickerListener != null) {
                        countryPickerListener.onSelectCountry(country);
                    }
                }
            });
        }
    }

    /**
     * A null or empty code shows "-". A code already starting with "+" is shown as is, and any
     * other code is put through the registration dial-code format string.
     */
    private void renderDialCode(String dialCode, TextView textView) {
        if (TextUtils.isEmpty(dialCode)) {
            textView.setText("-");
        } else {
            if (dialCode.startsWith("+")) {
                textView.setText(dialCode);
            } else {
                textView.setText(String.format(dialCodeFormat, dialCode));
            }
        }
    }

    /**
     * Only country rows contain these ids, so in a separator holder the fields may be null, and
     * they are never touched there.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView countryIcon;
        TextView countryName;
        TextView countryCode;

        public ViewHolder(View itemView) {
            super(itemView);
            countryIcon = (ImageView) itemView.findViewById(R.id.country_icon);
            countryName = (TextView) itemView.findViewById(R.id.country_name);
            countryCode = (TextView) itemView.findViewById(R.id.country_code);
        }
    }
}
