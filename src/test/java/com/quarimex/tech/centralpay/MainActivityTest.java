package com.quarimex.tech.centralpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import io.flutter.plugin.common.BinaryMessenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static MainActivity launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static BinaryMessenger dart(MainActivity activity) {
    return activity.getFlutterEngine().getDartExecutor().getDartMessenger();
  }

  @Test
  public void launcherStartRegistersTheFourChannels() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    BinaryMessenger dart = dart(launch(launcher));

    Reply video = Reply.call(dart, "centralpay/video_link", "consumePendingVideoLink", null);
    assertTrue(video.answered);
    assertNull(video.value);
    assertTrue(Reply.call(dart, "centralpay/driver_link", "consumePendingLinkRequest", null).answered);
    assertTrue(Reply.call(dart, "centralpay/driver_payment", "consumePendingPaymentRequest", null).answered);
    assertTrue(Reply.call(dart, "centralpay/device_security", "unknownMethod", null).notImplemented);
  }
}
