/*
 * Holds one album's cover image path, name, description and image paths; being Serializable, it
 * travels inside the album bundle between the album screens.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import java.io.Serializable;
import java.util.ArrayList;

public class AlbumDetails implements Serializable
{
    String coverImgPath;                ///thumbnailImg path
    String albumName;                   ///album name
    String desc;                        ///description
    ArrayList<String> imgPaths;         ///paths of images in an album

    public AlbumDetails(String coverImgPath,String albumName,String desc,ArrayList<String> imgPaths)
    {
        this.coverImgPath = coverImgPath;
        this.albumName = albumName;
        this.desc = desc;
        this.imgPaths = imgPaths;
    }

    public String getCoverImgPath()
    {
        return coverImgPath;
    }

    public String getAlbumName()
    {
        return albumName;
    }

    public String getDesc()
    {
        return desc;
    }

    public ArrayList<String> getImgPaths()
    {
        // Returns the stored list itself, so a caller's changes show in this object.
        return imgPaths;
    }
}
