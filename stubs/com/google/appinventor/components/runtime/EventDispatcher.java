// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

/** Hands a component's events to its screen's blocks. */
public final class EventDispatcher {
  private EventDispatcher() {
  }

  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    // Every event reaches the screen here; App Inventor's dispatcher passes on only events the
    // screen registered handlers for.
    return component.$form().dispatchEvent(component, eventName, args);
  }
}
