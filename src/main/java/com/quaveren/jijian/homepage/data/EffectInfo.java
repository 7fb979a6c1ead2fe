/*
 * Groups effect beans into a list of lists, starting with no groups.
 */
package com.quaveren.jijian.homepage.data;

import com.quaveren.jijian.edit.data.EffectBean;

import java.util.ArrayList;
import java.util.List;

public class EffectInfo {
  public List<List<EffectBean>> effectGroups;

  public EffectInfo() {
    effectGroups = new ArrayList<>();
  }
}
