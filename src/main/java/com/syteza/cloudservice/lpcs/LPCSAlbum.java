/*
 * Holds one album's summary, count, version, size, id, name and list of covers as a Parcelable for
 * Binder calls. The parcel constructor and writeToParcel must read and write the fields in the
 * same order.
 */
package com.syteza.cloudservice.lpcs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LPCSAlbum implements Parcelable {

    private String summary;
    private int count;
    private int version;
    private int size;
    private int id;
    private String name;
    private List<LPCSAlbumCovers> covers;

    protected LPCSAlbum(Parcel in) {
        summary = in.readString();
        count = in.readInt();
        version = in.readInt();
        size = in.readInt();
        id = in.readInt();
        name = in.readString();
        // Rebuilds each cover with LPCSAlbumCovers.CREATOR, pairing with writeTypedList below; a
        // null list written there comes back as null.
        covers = in.createTypedArrayList(LPCSAlbumCovers.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(summary);
        parcel.writeInt(count);
        parcel.writeInt(version);
        parcel.writeInt(size);
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeTypedList(covers);
    }

    public static final Parcelable.Creator<LPCSAlbum> CREATOR = new Parcelable.Creator<LPCSAlbum>() {
        public LPCSAlbum createFromParcel(Parcel source) {
            return new LPCSAlbum(source);
        }

        public LPCSAlbum[] newArray(int size) {
            return new LPCSAlbum[size];
        }
    };
}
