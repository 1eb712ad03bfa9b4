// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

/** A part of a screen. */
public interface Component {
  /** The screen that holds this component. */
  Form $form();
}
