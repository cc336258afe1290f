/*
 * Formats photo details for display: reverse-geocodes coordinates into a region name and turns a
 * byte count into a two-decimal size string.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class PhotoDetailHelper {

    /**
     * Takes the first Geocoder address and joins its admin and sub-admin areas, or uses one when
     * they are equal; null parts count as "", and an IOException or no result gives "".
     */
    public static String getAddress(Context context,double latitude, double longitude) {
        //如果设备上没有网络的话，返回""
        String formattedLocationName = "";
        Geocoder gc = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> list = gc.getFromLocation(latitude, longitude, 1);
            if (list != null && list.size() > 0) {
                Address a = list.get(0);
                String adminArea = a.getAdminArea() == null ? "" : a.getAdminArea();
                String subAdminArea = a.getSubAdminArea() == null ? "" : a.getSubAdminArea();
                if (adminArea.equals(subAdminArea)) {
                    formattedLocationName = adminArea;
                } else {
                    formattedLocationName = adminArea + subAdminArea;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return formattedLocationName;
    }


    public static String getStringSizeByB(double size) {
        // Divides by 1024 per step up to G, e.g. 1536 gives "1.50kB"; the "#.00" pattern prints
        // 0.5 as ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            return df.format(size) + "B";
        }
        size = size / 1024;
        if (size < 1024) {
            return df.format(size) + "kB";
        }
        size = size / 1024;
        if (size < 1024) {
            return df.format(size) + "M";
        }
        size = size / 1024;
        return df.format(size) + "G";
    }

}
