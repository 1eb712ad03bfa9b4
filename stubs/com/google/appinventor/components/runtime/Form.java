// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/** A screen: the activity that its components are created in and that gets their events. */
public class Form extends Activity implements ComponentContainer {
  final List<AndroidNonvisibleComponent> nonvisibleComponents = new ArrayList<>();

  @Override
  public Activity $context() {
    return this;
  }

  @Override
  public Form $form() {
    return this;
  }

  /** A screen's blocks handle its components' events here; true when one was handled. */
  public boolean dispatchEvent(Component component, String eventName, Object... args) {
    return false;
  }

  /** The screen's own key handling: the back key closes it. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key finishes the screen at once here; App Inventor's Form first raises BackPressed
    // and closes only when that goes unhandled.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** Offers a key press to the non-visible components first; those fall back to onKeyDown. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      for (AndroidNonvisibleComponent component : nonvisibleComponents) {
        if (component.onKeyDown(event.getKeyCode(), event)) {
          return true;
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }
}
