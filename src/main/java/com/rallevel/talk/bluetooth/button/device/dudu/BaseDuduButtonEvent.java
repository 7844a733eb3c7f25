/*
 * Base for events decoded from one 7-byte button packet. The constructor validates the fixed
 * header, then passes the buffer to the subclass's parseEvents and keeps the resulting list with
 * the timestamp. toString joins each event's text with commas.
 */
package com.rallevel.talk.bluetooth.button.device.dudu;

import com.rallevel.talk.bluetooth.button.device.base.IDeviceButtonAction;
import com.rallevel.talk.bluetooth.button.device.base.IDeviceButtonEvent;
import com.rallevel.talk.bluetooth.button.device.base.ISingleDeviceButtonEvent;

import java.util.List;

public abstract class BaseDuduButtonEvent<A extends IDeviceButtonAction, E extends ISingleDeviceButtonEvent<DuduDeviceButton, A>> implements IDeviceButtonEvent<DuduDeviceButton, A, E> {

    protected final List<E> eventList;
    protected final long timestamp;

    /**
     * Bytes 0 to 4 must be exactly A5 42 04 91 00; bytes 5 and 6 are not checked here and are left
     * to parseEvents.
     */
    protected boolean checkData(byte[] buffer) {
        if (buffer == null || (buffer.length != 7)) {
            return false;
        }
        if (buffer[0] != (byte) 0xA5) {
            return false;//header
        }
        if (buffer[1] != (byte) 0x42) {
            return false;//function id
        }
        if (buffer[2] != (byte) 0x04) {
            return false;//payload len
        }
        if (buffer[3] != (byte) 0x91) {
            return false;//data id
        }
        if (buffer[4] != (byte) 0x00) {
            return false;//button id
        }
        return true;
    }

    @Override
    public List<E> getEvents() {
        return eventList;
    }

    public BaseDuduButtonEvent(byte[] buffer, long timestamp) {
        this.timestamp = timestamp;
        // parseEvents is a subclass method called from this constructor, before the subclass's
        // field initializers have run, so it must rely only on the buffer.
        if (!checkData(buffer)) {
            throw new IllegalArgumentException();//input parameter error
        }
        eventList = parseEvents(buffer);
    }

    @Override
    public String toString() {
        // A null or empty list gives an empty string; two events give "a,b" with no trailing
        // comma.
        if (eventList == null || eventList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < eventList.size(); i++) {
            sb.append(eventList.get(i).getEventString());
            if (i != (eventList.size() - 1)) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    protected abstract List<E> parseEvents(byte[] buffer);

}
