/* Stand-in for Capacitor's BridgeActivity: builds the Bridge with the registered plugins. */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends plain Activity, where Capacitor's BridgeActivity extends AppCompatActivity.
 */
public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, plugins);
  }

  public Bridge getBridge() {
    return bridge;
  }
}
