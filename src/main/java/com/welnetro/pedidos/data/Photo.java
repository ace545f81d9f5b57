/*
 * Holds one photo record: a file path plus an optional id, visit id and type, set only through the
 * constructors. Fields left out of a constructor stay at 0 for the ids and null for the type.
 */
package com.welnetro.pedidos.data;

public class Photo {

    long id, visitId;
    String path, type;

    public Photo(String path){
        this.path = path;
    }

    public Photo(long id, String path, String type){
        this.id = id;
        this.path = path;
        this.type = type;
    }

    public Photo(String path, long visitId){
        this.path = path;
        this.visitId = visitId;
    }

    public Photo(long id, String path, long visitId, String type){
        this.id = id;
        this.path = path;
        this.visitId = visitId;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getVisitId() {
        return visitId;
    }

    public String getType() {
        return type;
    }
}
