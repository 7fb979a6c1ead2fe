/*
 * Holds a group number, a link JSON string and a list of integer indices, stored by reference as
 * given.
 */
package com.quaveren.jijian.standardtemplate.model;

import java.util.List;

public class LinkModel {
    public String linkJsonArray;
    public int group;
    public List<Integer> linkIndexArray;

    public LinkModel(String linkJsonArray, int group, List<Integer> linkIndexArray) {
        this.linkJsonArray = linkJsonArray;
        this.linkIndexArray = linkIndexArray;
        this.group = group;
    }
}
