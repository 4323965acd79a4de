/*
 * Plain data holder for an album, with its tracks in musicContentVOS; intro and label are left
 * untyped as Object.
 */
package com.example.android.uamp.model;

import java.util.List;

public class Album {

 

    public String title;

    public int id;

    public String imageUrl;

    public List<MusicContentVOSDTO> musicContentVOS;


    public String originUrl;

    public String originSource;

    public int originId;


    public int sortId;

    public int playNums;

    public Object intro;

    public Object label;


}
