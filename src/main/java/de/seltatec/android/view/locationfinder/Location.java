/*
 * Location groups the addresses listed under one named entry of the contacts data, with its own
 * coordinates and zoom text. Address can be put into an Intent as a Parcelable, but only six of
 * its fields cross the parcel.
 */
package de.seltatec.android.view.locationfinder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class Location {

    public static class Address implements Parcelable {

        String company, mobile, email, phone, fax, www, address, zip, city, building;
        String latitude, longitude, description;

        public Address() {
        }

        /**
         * Reads in the same order writeToParcel writes: company, email, phone, address, zip, city.
         * The other fields, such as coordinates, building and description, stay null on the
         * receiving side.
         */
        public Address(Parcel parcel) {
            company = parcel.readString();
            email = parcel.readString();
            phone = parcel.readString();
            address = parcel.readString();
            zip = parcel.readString();
            city = parcel.readString();
        }

        /**
         * The address must be non-null, since its line breaks are replaced. For example, "Main
         * St\r\n5" with zip "12345" and city "Town" gives "Main St 5, 12345 Town". If either zip
         * or city is blank, neither is appended.
         */
        public String formatAddress() {
            String s = address.replace("\r\n", " ");

            if (StringUtils.isNotBlank(zip) && StringUtils.isNotBlank(city)) {
                s += ", " + zip + " " + city;
            }

            return s;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(company);
            dest.writeString(email);
            dest.writeString(phone);
            dest.writeString(address);
            dest.writeString(zip);
            dest.writeString(city);
        }

        public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {

            @Override
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }
        };


    }

    String name;
    String zoom;
    String longitude, latitude;

    List<Address> addresses = new ArrayList<>();

}
