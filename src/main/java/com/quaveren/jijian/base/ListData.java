/*
 * Plain record of one list entry: ids, names, category, cover image, URLs, counts, timing and
 * version fields, all kept as String, including the numeric-looking ones.
 */
package com.quaveren.jijian.base;

public class ListData {
    public String text_num;
    public String image_num;
    public String config_url;
    public String demo_video;
    public String create_time;
    public String sort;
    public String id;
    public String uid;
    public String duration;
    public String url;
    public String type;
    public String cover_image;
    public String display;
    public String name;
    public String category_name;
    public String version;
    public String update_time;
    public String category_id;
}
