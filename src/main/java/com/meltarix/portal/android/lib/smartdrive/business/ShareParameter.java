/*
 * Carries the parameters of a share, mapped to JSON keys and shares-table columns and passed
 * between components through an Android Parcel. writeToParcel and both readers use one field
 * order: three strings, a permission count followed by ordinal and flag byte pairs, the pin, and
 * an unmountable byte. Changing the order on one side only corrupts every field after the change.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.chalup.microorm.annotations.Column;

public class ShareParameter implements Parcelable {

    @JsonProperty(value="guestEMail", required = false)
    @Column("guestEMail")
    public String guestEMail;

    @JsonProperty(value="guestURI")
    @Column("guestURI")
    public String guestURI;

    @JsonProperty(value="name")
    @Column("share_name")
    public String name;

    /**
     * Starts as an empty LinkedHashMap, which the Parcel constructor fills in place;
     * readFromParcel replaces it with a new map instead.
     */
    @JsonProperty(value="permission")
    @JsonDeserialize(as = HashMap.class, keyAs = Contract.Permission.class, contentAs = Boolean.class)
    public Map<Contract.Permission, Boolean> permission = new LinkedHashMap<>();

    @JsonProperty(value="pin", required = false)
    public String pin;

    @JsonProperty(value="unmountable", required = false)
    @Column("unmountable")
    public boolean unmountable;

    /**
     * Keeps the caller's map reference, so later changes to that map show in this object and in
     * what writeToParcel writes.
     */
    public ShareParameter(String guestEMail, String guestURI, String name, Map<Contract.Permission, Boolean> permission, String pin, boolean unmountable) {
        this.guestEMail = guestEMail;
        this.guestURI = guestURI;
        this.name = name;
        this.permission = permission;
        this.pin = pin;
        this.unmountable = unmountable;
    }

    /**
     * Builds a default share with read permission granted, write permission denied, unmountable
     * set and a fixed guest e-mail; guestURI and pin are left null.
     */
    public ShareParameter(String entityName){
        name = entityName;
        guestEMail = "weihnachtsmann@nordpol.dk";
        permission = new HashMap<>();
        permission.put(Contract.Permission.readable, true);
        permission.put(Contract.Permission.writable, false);
        unmountable = true;
    }

    private ShareParameter(Parcel in) {
        guestEMail = in.readString();
        guestURI = in.readString();
        name = in.readString();

        int size = in.readInt();
        Contract.Permission[] arr = Contract.Permission.values();
        for( int i = 0 ; i < size ; i++ ){
            // The first byte indexes Contract.Permission.values() by ordinal, and the second is 1
            // for true; for example, bytes 0 and 1 map the first constant to true. Reordering the
            // enum changes what existing parcels decode to.
            permission.put(arr[in.readByte()], in.readByte() == 0x01);
        }

        pin = in.readString();
        unmountable = in.readByte() != 0x00;
    }

    public static final Creator<ShareParameter> CREATOR = new Creator<ShareParameter>() {
        @Override
        public ShareParameter createFromParcel(Parcel in) {
            return new ShareParameter(in);
        }

        @Override
        public ShareParameter[] newArray(int size) {
            return new ShareParameter[size];
        }
    };

    public void readFromParcel(Parcel src) {
        guestEMail = src.readString();
        guestURI = src.readString();
        name = src.readString();
        int size = src.readInt();
        Contract.Permission[] arr = Contract.Permission.values();
        permission = new LinkedHashMap<>();
        // Entries are read in the same order and pair format as in the Parcel constructor, so both
        // readers accept what writeToParcel writes.
        for( int i = 0 ; i < size ; i++ ){
            permission.put(arr[src.readByte()], src.readByte() == 0x01);
        }
        pin = src.readString();
        unmountable = src.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guestEMail);
        dest.writeString(guestURI);
        dest.writeString(name);

        // Writes the count first, then one pair per entry. Each key's ordinal is cast to a byte
        // and each value is unboxed, so the map must be non-null and must not hold a null flag.
        dest.writeInt(permission.size());
        for(Map.Entry<Contract.Permission, Boolean> entry : permission.entrySet()) {
            dest.writeByte((byte) entry.getKey().ordinal());
            dest.writeByte((byte) (entry.getValue() ? 0x01 : 0x00));
        }

        dest.writeString(pin);
        // A single byte, 1 or 0, stands for the boolean, matching the non-zero test used on read.
        dest.writeByte((byte) (unmountable ? 0x01 : 0x00));
    }
}
