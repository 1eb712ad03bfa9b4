/*
 * Builds the example screen: an arrangement, a WelveTix component, and a 320 by 480 web view in
 * that arrangement with all three flags on. The page comes from the system property url, or from
 * the fallback URL in onCreate.
 */
package com.WelveTix.example;

import android.os.Bundle;

import com.WelveTix.WelveTix;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.HVArrangement;

import java.util.Arrays;

/** The example: a screen that does what an app maker's blocks do, printing each event as it arrives. */
public class Screen1 extends Form {
  public HVArrangement arrangement;
  public WelveTix welveTix;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arrangement must exist before CreateWebView, which places the web view in it.
    arrangement = new HVArrangement(this);
    welveTix = new WelveTix(this);
    welveTix.CreateWebView(arrangement, System.getProperty("url", "https://www.example.com/"),
        320, 480, true, true, true);
  }

  @Override
  public boolean dispatchEvent(Component component, String eventName, Object... args) {
    System.out.println("Screen1 got " + eventName + " " + Arrays.toString(args));
    return true;
  }
}
