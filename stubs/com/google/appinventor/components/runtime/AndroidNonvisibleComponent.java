// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

import android.view.KeyEvent;

/** A component that the screen holds but does not show. */
public abstract class AndroidNonvisibleComponent implements Component {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
    form.nonvisibleComponents.add(this);
  }

  @Override
  public Form $form() {
    return form;
  }

  /** Offered each key press on the screen before the screen's own handling; true consumes it. */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }
}
