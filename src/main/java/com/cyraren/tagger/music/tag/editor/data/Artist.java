/*
 * Serializable model of an artist, with an id, a name and a track count that are fixed at
 * construction and have no setters. The small and large thumbnail URLs start out null and are
 * filled in afterwards through their setters, so callers must expect null for either URL.
 */
package com.cyraren.tagger.music.tag.editor.data;

import java.io.Serializable;

public class Artist extends BaseModel implements Serializable {
    private String artistThumbURL, bigArtistThumbURL;
    private int id, numberOfTracks;
    private String artist;

    public Artist(int id, String artist, int numberOfTracks) {
        this.id = id;
        this.artist = artist;
        this.numberOfTracks = numberOfTracks;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getArtistThumbURL() {
        return artistThumbURL;
    }

    public String getBigArtistThumbURL() {
        return bigArtistThumbURL;
    }

    public int getId() {
        return id;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public void setArtistThumbURL(String artistThumbURL) {
        this.artistThumbURL = artistThumbURL;
    }

    public void setBigArtistThumbURL(String bigArtistThumbURL) {
        this.bigArtistThumbURL = bigArtistThumbURL;
    }
}
