package com.dortevik.models;

/**
 * A folder of the device's images: its name and the path of its newest image.
 */
public class Album {
    public final String name;
    public final String cover;

    public Album(String name, String cover) {
        this.name = name;
        this.cover = cover;
    }
}
