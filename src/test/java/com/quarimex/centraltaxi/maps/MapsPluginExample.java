package com.quarimex.centraltaxi.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import com.quarimex.tech.centralpay.Reply;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the host's part only. The host app's manifest gets a maps key and a placeholder 3D
 * key, Flutter attaches the plugin, and the Dart side calls diagnose.
 * Run: mvn -q test -Dtest=MapsPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapsPluginExample {
  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    Bundle metaData = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    metaData.putString("com.google.android.geo.API_KEY", "AIzaSyExampleExampleExampleExample12345");
    metaData.putString("com.google.android.geo.maps3d.API_KEY", "YOUR_API_KEY");

    DartExecutor executor = new DartExecutor();
    new CentralTaxiMapsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, executor.getBinaryMessenger()));
    System.out.println("diagnose -> "
        + Reply.call(executor.getDartMessenger(), "centraltaxi/maps_diagnostics", "diagnose", null));
  }
}
