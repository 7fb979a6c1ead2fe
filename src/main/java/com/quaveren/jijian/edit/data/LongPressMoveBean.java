/*
 * Holds whether a dragged box may move and the range its start may take.
 */
package com.quaveren.jijian.edit.data;

public class LongPressMoveBean {

    public boolean ifCanMove = true;
    //移动的矩形框的向左移动的最小边界
    public int minStart;
    //移动的矩形框的向右移动的最大大边界
    public int maxStart;
}
