package com.quarimex.centraltaxi.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quarimex.tech.centralpay.Reply;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class CentralTaxiMapsPluginTest {
  static final String MAPS_KEY = "com.google.android.geo.API_KEY";
  static final String MAPS_3D_KEY = "com.google.android.geo.maps3d.API_KEY";
  static final String VALID_KEY = "AIzaSyA1b2C3d4E5f6G7h8I9j0K_L-M1n2O3p4Q";

  private final Application app = RuntimeEnvironment.getApplication();
  private final DartExecutor executor = new DartExecutor();
  private final FlutterPlugin.FlutterPluginBinding binding =
      new FlutterPlugin.FlutterPluginBinding(app, executor.getBinaryMessenger());
  private final CentralTaxiMapsPlugin plugin = new CentralTaxiMapsPlugin();
  private Bundle metaData;

  @Before
  public void attach() {
    // The host app's meta-data, as its manifest gives it.
    metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    plugin.onAttachedToEngine(binding);
  }

  private Reply call(String method) {
    return Reply.call(executor.getDartMessenger(), "centraltaxi/maps_diagnostics", method, null);
  }

  @Test
  public void attachRegistersTheChannelAndDetachUnregistersIt() {
    assertEquals("NOT_INSTALLED", call("diagnose").map().get("maps3dSdk"));
    assertTrue(call("getMapStyle").notImplemented);
    plugin.onDetachedFromEngine(binding);
    assertTrue(call("diagnose").notImplemented);
  }

  @Test
  public void diagnoseReportsTheHostStateWithoutTheKeys() {
    metaData.putString(MAPS_KEY, VALID_KEY);
    metaData.putString(MAPS_3D_KEY, "YOUR_API_KEY");
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

    Map<String, Object> diagnosis = call("diagnose").map();
    assertEquals("PRESENT_UNVERIFIED", diagnosis.get("mapsKey"));
    assertEquals("KEY_PLACEHOLDER_OR_INVALID", diagnosis.get("maps3dKey"));
    assertEquals(app.getPackageName(), diagnosis.get("packageName"));
    // SHA-1 of {1, 2, 3}.
    assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF", diagnosis.get("signingSha1"));
    assertEquals(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app), diagnosis.get("playServicesCode"));
    assertEquals(true, diagnosis.get("networkValidated"));
    assertEquals(35, diagnosis.get("androidApi"));
    assertEquals("NOT_INSTALLED", diagnosis.get("maps3dSdk"));
    assertEquals("NOT_QUALIFIED", diagnosis.get("photorealisticCoverage"));
    assertFalse(diagnosis.toString().contains(VALID_KEY));
  }

  @Test
  public void keyStatesSigningAndNetworkRules() {
    Map<String, Object> bare = call("diagnose").map();
    assertEquals("MANIFEST_METADATA_MISSING", bare.get("mapsKey"));
    assertNull(bare.get("signingSha1"));
    assertEquals(false, bare.get("networkValidated"));

    Map<String, String> expected = Map.of(
        "   ", "KEY_MISSING",
        "AIzaShort", "KEY_PLACEHOLDER_OR_INVALID",
        "AIzaReplaceMeWithTheRealKey0123456789ab", "KEY_PLACEHOLDER_OR_INVALID",
        " " + VALID_KEY + " ", "PRESENT_UNVERIFIED");
    expected.forEach((value, state) -> {
      metaData.putString(MAPS_3D_KEY, value);
      assertEquals(value, state, call("diagnose").map().get("maps3dKey"));
    });
  }
}
