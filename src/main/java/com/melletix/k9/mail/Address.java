package com.melletix.k9.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail address with an optional personal name, as in "Jane Doe &lt;jane@example.org&gt;".
 */
public class Address {
    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        this.mAddress = address;
        this.mPersonal = TextUtils.isEmpty(personal) ? null : personal;
    }

    /**
     * Parses one address in RFC 822 form. A string holding several addresses keeps the first; an
     * unparsable one is kept as the address itself.
     */
    public Address(String rfc822) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(rfc822 == null ? "" : rfc822);
        if (tokens.length > 0 && !TextUtils.isEmpty(tokens[0].getAddress())) {
            mAddress = tokens[0].getAddress();
            mPersonal = TextUtils.isEmpty(tokens[0].getName()) ? null : tokens[0].getName();
        } else {
            mAddress = rfc822;
            mPersonal = null;
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Parses a comma separated list of addresses that carry no RFC 2047 encoded words. Null or
     * empty input gives an empty array; entries without a local part and a domain are dropped.
     */
    public static Address[] parseUnencoded(String addressList) {
        List<Address> addresses = new ArrayList<Address>();
        if (!TextUtils.isEmpty(addressList)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
                if (token.getAddress() != null && token.getAddress().matches(".+@.+")) {
                    addresses.add(new Address(token.getAddress(), token.getName()));
                }
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * Reads a list stored with {@link #toString(Address[])}.
     */
    public static Address[] unpack(String packed) {
        return parseUnencoded(packed);
    }

    /**
     * The display names of the addresses, comma separated; an address without a name shows the
     * address itself.
     */
    public static String getNames(Address[] addresses) {
        return toFriendly(addresses, null).toString();
    }

    /**
     * The personal name when there is one, else the address.
     */
    public CharSequence toFriendly() {
        return mPersonal != null ? mPersonal : (mAddress != null ? mAddress : "");
    }

    /**
     * Friendly forms of the non-null addresses joined by ", ". The second argument is a contacts
     * source that is not used for the lookup of names here; pass null.
     */
    public static CharSequence toFriendly(Address[] addresses, Object contacts) {
        if (addresses == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (address == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toFriendly());
        }
        return sb.toString();
    }

    /**
     * "addr" or "Name &lt;addr&gt;"; a name with special characters is quoted.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        return quoteIfNeeded(mPersonal) + " <" + mAddress + ">";
    }

    public static String toString(Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        return TextUtils.join(", ", addresses);
    }

    private static String quoteIfNeeded(String name) {
        for (int i = 0; i < name.length(); i++) {
            if ("()<>@,;:\\\".[]".indexOf(name.charAt(i)) >= 0) {
                return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return name;
    }
}
