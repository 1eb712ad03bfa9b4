// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.annotations;

public @interface SimpleObject {
  boolean external() default false;
}
