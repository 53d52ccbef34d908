/*
 * Parcelable link between an entry id, a related device dbid and a related camera id.
 * writeToParcel writes the three ints in the order id, relatedevdbid, relatecameraid, and CREATOR
 * reads them back in that order. Since all three are ints, a mismatched order would not fail; it
 * would silently swap the values, so both sides must be changed together.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class Relate implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is id, relatedevdbid, relatecameraid, and createFromParcel reads in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(relatedevdbid);
        dest.writeInt(relatecameraid);
    }

    @Override
    public String toString() {
        return "Relate{" +
                "id=" + id +
                ", relatedevdbid=" + relatedevdbid +
                ", relatecameraid=" + relatecameraid +
                '}';
    }

    private int id;

    private int relatedevdbid;

    private int relatecameraid;

    /**
     * Reading relatedevdbid and relatecameraid in swapped order would still succeed, but the
     * device id and camera id would be exchanged.
     */
    public static final Parcelable.Creator<Relate> CREATOR = new Parcelable.Creator<Relate>()
    {

        public Relate createFromParcel(Parcel parcel) {

            Relate relate = new Relate();
            relate.id = parcel.readInt();
            relate.relatedevdbid = parcel.readInt();
            relate.relatecameraid = parcel.readInt();
            return relate;
        }

        public Relate[] newArray(int size) {
            return new Relate[size];
        }

    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRelatedevdbid() {
        return relatedevdbid;
    }

    public void setRelatedevdbid(int relatedevdbid) {
        this.relatedevdbid = relatedevdbid;
    }

    public int getRelatecameraid() {
        return relatecameraid;
    }

    public void setRelatecameraid(int relatecameraid) {
        this.relatecameraid = relatecameraid;
    }
}
