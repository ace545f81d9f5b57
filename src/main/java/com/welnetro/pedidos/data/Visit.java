/*
 * Holds one visit: a start and end date, an optimized flag and an ordered list of points, each
 * naming a client. A visit counts as complete when every point has a done date, and getClientIds
 * lists the distinct clients in point order. Each Point owns a Dispatch holding its delivery data,
 * and Point.getJSON merges the point's own fields with that Dispatch into one JSONObject. Points
 * sort with pending ones first, then by order number, then by tag.
 */
package com.welnetro.pedidos.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Visit {

    private long id;
    private Date startDate, endDate;
    private List<Point> points = new ArrayList<>();
    private boolean optimized;

    public Visit() {
    }

    public Visit(long id, Date startDate, Date endDate) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Visit(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void addPoint(Point point) {
        points.add(point);
    }

    public void addPoints(List<Point> points) {

        this.points.addAll(points);
    }

    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }

    public boolean isOptimized() {
        return optimized;
    }

    @Nullable
    public Point getPoint(int pos) {

        // A pos at or past the end returns null; a negative pos makes ArrayList.get throw.
        return points.size() <= pos ? null : points.get(pos);
    }

    public List<Point> getPoints() {
        return points;
    }

    public void removePoint(Point point) {

        // Point does not override equals, so only the same object is matched.
        int pos = points.indexOf(point);

        if (pos > -1) {

            points.remove(pos);
        }
    }

    public void removePoint(int pos) {

        if (pos > -1) {

            points.remove(pos);
        }
    }

    public void cleanPoint() {

        // Assigns a new list, so a list obtained earlier from getPoints keeps the old points.
        points = new ArrayList<>();
    }

    public int getPointCount() {

        return points.size();
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date date) {
        this.startDate = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date date) {
        this.endDate = date;
    }

    public boolean isComplete() {
        // An empty visit counts as complete, since the loop finds no pending point.
        boolean ok = true;
        for (Point point : points) {
            if (!point.isDone()) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    public Set<Long> getClientIds() {
        // LinkedHashSet drops repeats and keeps first-seen order; points for clients 5, 3, 5 give
        // {5, 3}.
        Set<Long> clients = new LinkedHashSet<>();
        for (Point point : points) {
            clients.add(point.getClientId());
        }
        return clients;
    }

    public static class Point implements Comparable<Point> {

        private long clientId, serverId;
        private int order;
        private Date doneDate;
        private String tag = "";
        /**
         * Each point gets its own Dispatch from the no-arg constructor, which does not touch
         * Dispatch.mInstance; its status and payment method stay null until set.
         */
        private Dispatch dispatch = new Dispatch();
        private boolean sent = false;


        public Point(long clientId) {
            this.clientId = clientId;
        }

        public Point(long clientId, int order) {
            this.clientId = clientId;
            this.order = order;
        }

        public Point(long clientId, int order, long serverId, boolean sent) {
            this.clientId = clientId;
            this.order = order;
            this.serverId = serverId;
            this.sent = sent;
        }

        public Point(long clientId, int order, Date doneDate) {
            this.clientId = clientId;
            this.order = order;
            this.doneDate = doneDate;
        }

        public Point(long clientId, Date doneDate) {
            this.clientId = clientId;
            this.doneDate = doneDate;
        }

        public Point(Client client) {
            this.clientId = client.getId();
        }

        public Point(Client client, int order) {
            this.clientId = client.getId();
            this.order = order;
        }

        public Point(Client client, int order, Date doneDate) {
            this.clientId = client.getId();
            this.order = order;
            this.doneDate = doneDate;
        }

        public Point(Client client, Date doneDate) {
            this.clientId = client.getId();
            this.doneDate = doneDate;
        }

        public Dispatch getDispatch() {
            return dispatch;
        }

        public void setDispatch(Dispatch newDispatch) {
            dispatch = newDispatch;
        }

        public long getServerId() {
            return serverId;
        }

        public boolean isSent() {
            return sent;
        }

        public void setSent() {
            // The sent flag can only be raised here; no method sets it back to false.
            sent = true;
        }

        public void setServerId(long serverId) {
            this.serverId = serverId;
        }

        public long getClientId() {
            return clientId;
        }

        public void setClientId(long clientId) {
            this.clientId = clientId;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public boolean isDone() {
            return null != doneDate;
        }

        public void setDone() {
            // Marks the point done with the current time, which makes isDone true and moves the
            // point after pending ones in compareTo.
            this.doneDate = new Date(System.currentTimeMillis());
        }

        @Nullable
        public Date getDoneDate() {
            return doneDate;
        }

        public void setDoneDate(Date done) {
            this.doneDate = done;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            // setTag can store null, so toString falls back to "".
            return null != tag ? tag : "";
        }

        // Pending points first, then by order, then by tag
        @Override
        public int compareTo(@NonNull Point another) {
            // For example, a pending point with order 3 sorts before a done point with order 1,
            // since the done state is compared first; two pending points with orders 2 and 5 give
            // -1. Only when orders are equal are the tags compared, and a null tag on this point
            // then throws NullPointerException.
            return this.isDone() != another.isDone() ? this.isDone() ? 1 : -1 : this.order != another.getOrder() ? this.order > another.getOrder() ? 1 : -1 : this.tag.compareTo(another.getTag());
        }

        public JSONObject getJSON() {

            JSONObject JSONVisitPoint = new JSONObject();

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                JSONVisitPoint.put("id", serverId);
                JSONVisitPoint.put("c", clientId);
                // The status and payment method must be set first, since getId is called on them
                // directly; a null there throws NullPointerException, which the JSONException
                // catch does not handle.
                JSONVisitPoint.put("st", dispatch.getStatus().getId());
                JSONVisitPoint.put("pm", dispatch.getPaymentMethod().getId());
                JSONVisitPoint.put("sn", dispatch.getSignatureName());
                JSONVisitPoint.put("nt", dispatch.getComment());
                JSONVisitPoint.put("bc", dispatch.getBarcode());
                JSONVisitPoint.put("c1", dispatch.getCampo1());
                JSONVisitPoint.put("c2", dispatch.getCampo2());
                JSONVisitPoint.put("c3", dispatch.getCampo3());
                if(null != dispatch.getLatLng()) {
                    JSONVisitPoint.put("la", dispatch.getLatLng().latitude);
                    JSONVisitPoint.put("lo", dispatch.getLatLng().longitude);
                } else {
                    // Without a location "la" and "lo" are written as empty strings, unlike
                    // Order.getJSON, which leaves the keys out.
                    JSONVisitPoint.put("la", "");
                    JSONVisitPoint.put("lo", "");
                }
                // Requires a done date: formatting null throws NullPointerException, so call this
                // only for points where isDone is true.
                JSONVisitPoint.put("dt", sdf.format(doneDate));

            } catch (JSONException e) {

                e.printStackTrace();
            }

            return JSONVisitPoint;
        }
    }
}
