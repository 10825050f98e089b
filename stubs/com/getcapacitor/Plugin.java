/* Stand-in for Capacitor's Plugin base class: its context, and events to the page's listeners. */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Bridge bridge;

  public Context getContext() {
    return bridge.getContext();
  }

  /** Sends data to every listener that the page added for this plugin's event. */
  protected void notifyListeners(String eventName, JSObject data) {
    bridge.notifyListeners(this, eventName, data);
  }
}
