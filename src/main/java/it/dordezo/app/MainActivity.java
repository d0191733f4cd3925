/*
 * Starts the Capacitor bridge activity with the sticker plugin registered, so the web UI can call
 * it.
 */
package it.dordezo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registra il plugin prima di avviare il bridge.
    registerPlugin(WhatsAppStickersPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
