/*
 * Mirrors a project description as nested plain-field classes. The top level holds render options,
 * a base composition with its track groups, a resource list and further compositions. Each
 * composition carries its own groups and tracks, and each track pairs a per-track Base with
 * optional Media settings that nest Audio. No class here holds logic: all fields are public and
 * start as null, zero or false until something fills them.
 */
package com.quaveren.jijian.edit.data;

import java.util.List;

public class TrackActionBean {

    public Options options;
    public Base base;
    public List<Resources> resources;
    public List<Composite> composite;

    public static class Options{
        public int width;
        public int height;
        public int fps;
        public String font;
        public int scale;
        public boolean audio;
        public boolean cache;
        public int cahce_s;
    }

    public static class Base{
        public List<Groups> groups;
        public String name;
        public boolean follow;//是否学习轨道跟随
        public int dur_f;
        public int width;
        public int height;
        public double fps;
    }

    public static class Groups{
        public String id;
        public List<String> tracks;//轨道项目
    }

    public static class Resources{
        public int type;//资源类型
        public String path;
        public String comp;//合成项，type=0 表示从内部提出的媒体资源，比如某个媒体轨道上的一个媒体；type=1 表示对应合成项
        public int w;
        public int h;
        public String link_id; //当媒体素材是proj类型时，该字段用作关联，一般情况下，和资源信息一一对应，两个都是分配的唯一的ID
    }

//    视频轨 图片视频轨
    public static class Tracks{
        public int type;//轨道类型编号：0=视频轨；  1=音频轨； 2=文本轨；  3=图片轨；
        public Base base;
        public Media media;//视频轨用
        /**
         * Inside Tracks, the simple name Base means this nested class, not TrackActionBean.Base.
         * Code outside Tracks must write Tracks.Base to reach it.
         */
        public static class Base{
            public  String id;
            public boolean v_flip;
            public boolean h_flip;
            public boolean loop;//循环播放
            public double t_sta;//起始时刻
            public double t_off;//起始偏移
            public double t_dur;//素材时长
            public boolean enable;//轨道是否有效
            public List<Double> mat;
        }
    }

    /**
     * Holds per-track playback settings reached through Tracks.media: speed, a nested Audio block,
     * pack and the reverse-play flag.
     */
    public static class Media{
        public double speed;
        public Audio audio;
        public String pack;
        public boolean play_b; //倒放
    }

    public static class Audio{
        public boolean enable;
        public double fade_in;
        public double fade_out;
        public double vol;
        public double pitch;
    }

    /**
     * Repeats the fields of Base and adds a tracks list, which Base lacks, so a composite carries
     * both its groups and the tracks they refer to.
     */
    public static class Composite{
        public String name;
        public boolean follow;
        public int dur_f;
        public int width;
        public int height;
        public double fps;
        public List<Groups> groups;
        public List<Tracks> tracks;

    }
}
