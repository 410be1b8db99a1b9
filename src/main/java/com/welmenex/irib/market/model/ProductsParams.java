/*
 * Holds product list filters as optional strings and passes them between components through a
 * Parcel as one fourteen-element string array. FILTER_NAMES gives a lowercase name for each filter
 * in the same order as the fields. The Parcel constructor reads and writeToParcel writes in that
 * order. putIfNotEmpty helps copy only the filters that are set into a map.
 */
package com.welmenex.irib.market.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public final class ProductsParams implements Parcelable {

    public String category;
    public String noCategory;
    public String provider;
    public String search;
    public String tag;
    public String sort;
    public String owned;
    public String productsInPack;
    public String packsOfProduct;
    public String minPrice;
    public String maxPrice;
    public String person;
    public String group;
    public String favorite;

    /**
     * Each name's position matches the field order in the Parcel array. Adding a filter means
     * updating this array, the constructor's indexes and writeToParcel together.
     */
    public static final String[] FILTER_NAMES = {
            "cat",
            "nocat",
            "provider",
            "search",
            "tag",
            "sort",
            "owned",
            "productsinpack",
            "packsofproduct",
            "minprice",
            "maxprice",
            "person",
            "group",
            "favorite"
    };

    public ProductsParams() {
    }

    public ProductsParams(Parcel in) {
        // Sized by FILTER_NAMES.length, which is 14 and equals the number of strings writeToParcel
        // writes. Indexes 0 to 13 follow that order.
        final String[] data = new String[FILTER_NAMES.length];
        in.readStringArray(data);
        category = data[0];
        noCategory = data[1];
        provider = data[2];
        search = data[3];
        tag = data[4];
        sort = data[5];
        owned = data[6];
        productsInPack = data[7];
        packsOfProduct = data[8];
        minPrice = data[9];
        maxPrice = data[10];
        person = data[11];
        group = data[12];
        favorite = data[13];
    }

    public static final Creator<ProductsParams> CREATOR = new Creator<ProductsParams>() {
        @Override
        public ProductsParams createFromParcel(Parcel in) {
            return new ProductsParams(in);
        }

        @Override
        public ProductsParams[] newArray(int size) {
            return new ProductsParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Unset filters are written as null elements and read back as null.
        parcel.writeStringArray(new String[]{category, noCategory, provider, search, tag, sort, owned,
                productsInPack, packsOfProduct, minPrice, maxPrice, person, group, favorite});
    }

    /**
     * Skips null and empty values, so an unset filter never adds a key to the map. A later call
     * with the same key overwrites the earlier value.
     */
    public static void putIfNotEmpty(Map<String, String> list, String key, String value) {
        if (value != null && value.length() > 0) {
            list.put(key, value);
        }
    }
}
