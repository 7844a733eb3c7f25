/*
 * Holds one bound device record: an optional row id, an auto-connect flag, a MAC address and a
 * display name. greenDAO stores it through LocalBindDeviceDao, and it can be passed between
 * Android components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so the two must always change together.
 */
package com.rallevel.talk.greendao.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalBindDevice implements Parcelable {
    /**
     * Null until the row is inserted; the DAO then copies the new SQLite row id into it.
     */
    private Long id;

    //是否自动连接
    private boolean autoConnect;

    //mac地址
    private String address;

    //名称
    private String name;

    protected LocalBindDevice(Parcel in) {
        // Parcel has no nullable long, so a marker byte comes first: 0 means null, and any other
        // value means a long follows.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        autoConnect = in.readByte() != 0;
        address = in.readString();
        name = in.readString();
    }

    public LocalBindDevice(Long id, boolean autoConnect, String address, String name) {
        this.id = id;
        this.autoConnect = autoConnect;
        this.address = address;
        this.name = name;
    }

    public LocalBindDevice() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static final Creator<LocalBindDevice> CREATOR = new Creator<LocalBindDevice>() {
        @Override
        public LocalBindDevice createFromParcel(Parcel in) {
            return new LocalBindDevice(in);
        }

        @Override
        public LocalBindDevice[] newArray(int size) {
            return new LocalBindDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (id == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(id);
        }
        // The flag travels as a single byte, 1 for true and 0 for false, and is read back as any
        // non-zero byte being true.
        parcel.writeByte((byte) (autoConnect ? 1 : 0));
        parcel.writeString(address);
        parcel.writeString(name);
    }

    /**
     * Returns the same value as isAutoConnect; the DAO reads the flag through this getter when
     * binding statements.
     */
    public boolean getAutoConnect() {
        return this.autoConnect;
    }
}
