/*
 * Holds an array of ListData entries plus current_page, per_page and total counters.
 */
package com.quaveren.jijian.base;

public class CategoryModelData {
    public ListData[] list;
    public int current_page;
    public int per_page;
    public int total;
}
