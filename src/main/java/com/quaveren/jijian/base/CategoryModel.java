/*
 * Plain holder pairing an error number and message with a CategoryModelData payload.
 */
package com.quaveren.jijian.base;

public class CategoryModel {
    public int errno;
    public String errormsg;
    public CategoryModelData data;
}
