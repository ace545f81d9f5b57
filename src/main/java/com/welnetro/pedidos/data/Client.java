/*
 * Holds one client record: code, display name, type, logo, note, a list of price list ids and an
 * Android Address used for location and a printable address line. Every constructor calls
 * initAddress, so the address starts at latitude 0, longitude 0 with no lines. getFormattedAddress
 * reads the first address line, and both toString and getJSON build on it. getJSON writes the id,
 * code, name, address line, coordinates and note under short keys.
 */
package com.welnetro.pedidos.data;

import android.location.Address;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {

    private long id;
    private long serverId;
    private String code, name, type, logo, censed_timestamp,  note;
    private List<Long> priceLists = new ArrayList<>();
    private Address address;

    public Client() {
        initAddress();
    }

    /**
     * The name defaults to the code until setName is called.
     */
    public Client(long id, String code) {
        this.id = id;
        this.code = code;
        this.name = code;
        initAddress();
    }

    public Client(long id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
        initAddress();
    }

    public Client(String code) {
        this.code = code;
        this.name = code;
        initAddress();
    }

    private void initAddress() {
        // An Address with no lines reports getMaxAddressLineIndex() of -1, so getFormattedAddress
        // returns null until a line is added.
        address = new Address(Locale.getDefault());
        address.setLatitude(0);
        address.setLongitude(0);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public List<Long> getPriceLists() {
        return priceLists;
    }

    public void setPriceLists(List<Long> priceLists) {
        this.priceLists = priceLists;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getCensedTimestamp() {
        return censed_timestamp;
    }

    public void setCensedTimestamp(String censed_timestamp) {
        this.censed_timestamp = censed_timestamp;
    }
    
    public String getNote() {
        return note;
    }
    
    public void setNote(String note) {
        this.note = note;
    }

    @Nullable
    public String getFormattedAddress() {
        return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
    }


    @Override
    public String toString() {

        String address = getFormattedAddress();

        // For example, name "Ana" and code "C1" with no address line give "Ana C1"; with line
        // "Main 5" they give "Ana C1 Main 5".
        return null != address ? name + " " + code + " " + address : name + " " + code;
    }

    public JSONObject getJSON() {

        JSONObject JSONClient = new JSONObject();

        try {

            JSONClient.put("id", id);
            JSONClient.put("c", code);
            JSONClient.put("n", name);
            // Android's JSONObject.put removes the key when the value is null, so "d" and "nt" are
            // left out when there is no address line or note.
            JSONClient.put("d", getFormattedAddress());
            JSONClient.put("lat", address.getLatitude());
            JSONClient.put("lng", address.getLongitude());
            JSONClient.put("av", "1");
            JSONClient.put("nt", note);

        } catch (JSONException e) {

            // On a JSONException the object is still returned, holding whichever keys were written
            // before the failure.
            e.printStackTrace();
        }

        return JSONClient;
    }
}
