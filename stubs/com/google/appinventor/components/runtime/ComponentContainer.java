// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What components are created in. */
public interface ComponentContainer {
  Activity $context();

  Form $form();
}
