// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.common;

public enum ComponentCategory {
  EXTENSION
}
