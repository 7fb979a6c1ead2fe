/*
 * Plain holder for a paged response: errno and errormsg carry the status, and data holds the
 * paging counters (total, current_page, per_page) plus the list of template entries with their
 * media URLs, text and image counts and duration in seconds.
 */
package com.quaveren.jijian.homepage.data;

import java.util.List;

public class TemplateTestBean {

    public int errno;
    public TemplateTestData data;
    public String errormsg;

    public static class TemplateTestData {

        public int total;
        public int current_page;
        public int per_page;
        public List<Template> list;
    }

    public static class Template {

        public String template_name;
        public String template_demo_video;
        public String template_cover_image;
        public String template_url;
        public String image_num;
        public String text_num;
        public int duration_sec;
    }
}
