// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** An arrangement on the screen: a frame that other views are put in. */
public class HVArrangement {
  private final FrameLayout frame;

  public HVArrangement(ComponentContainer container) {
    // A plain FrameLayout here; App Inventor's arrangement lays its children out in a row or
    // column.
    frame = new FrameLayout(container.$context());
    container.$context().addContentView(frame, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public View getView() {
    return frame;
  }
}
