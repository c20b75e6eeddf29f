/*
 * Immutable pairing of an image Uri with an int id. It can travel as a Parcelable, be sorted and
 * be cloned.
 */
package com.teltaren.client.main.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoInfo implements Parcelable, Comparable<PhotoInfo>, Cloneable {

    private final Uri uri;

    private final int id;

    public PhotoInfo(Uri uri, int id) {
        this.uri = uri;
        this.id = id;
    }

    protected PhotoInfo(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, uri then id, must match the read order in the Parcel constructor.
        dest.writeParcelable(uri, flags);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel in) {
            return new PhotoInfo(in);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int compareTo(PhotoInfo o) {
        // The arguments are swapped, so sorting puts higher ids first: ids 3 and 7 sort as 7, 3.
        return Integer.compare(o.id, id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
