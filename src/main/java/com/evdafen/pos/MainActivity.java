package com.evdafen.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // El plugin se registra antes de super.onCreate, cuando se arma el bridge.
    registerPlugin(ImpresoraRedPlugin.class);

    // The bridge built here only loads plugins already registered above.
    super.onCreate(savedInstanceState);
  }
}
