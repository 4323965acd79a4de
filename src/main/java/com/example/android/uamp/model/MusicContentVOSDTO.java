/*
 * Plain data holder for one track entry of an Album, with every field public and mutable.
 */
package com.example.android.uamp.model;

public class MusicContentVOSDTO {

 
    public String title;

    public int id;

    public int duration;


    public int originId;

    public String originUrl;

    public String originSource;


    public int playNum;
    public int cateId;
    public String content;




}
