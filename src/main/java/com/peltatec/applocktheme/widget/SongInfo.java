/*
 * Serializable song record sent as the widget's "mp3" extra.
 */
package com.peltatec.applocktheme.widget;

import java.io.Serializable;

public class SongInfo implements Serializable{
	
	public String getDuration() {
		return duration;
	}
	
	public long getAlbumId(){
        return albumId;
    }
	
	String duration;	
	long albumId;
}
