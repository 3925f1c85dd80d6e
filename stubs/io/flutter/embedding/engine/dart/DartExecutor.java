// Stand-in for Flutter's embedding (no registry here serves it): holds both ends of the
// messenger. The platform side's end routes each call by channel name to the handler set on the
// Dart side's end, and back; a channel with no handler answers notImplemented.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
  private final End platform = new End();
  private final End dart = new End();

  public DartExecutor() {
    platform.peer = dart;
    dart.peer = platform;
  }

  public BinaryMessenger getBinaryMessenger() {
    return platform;
  }

  /** The Dart side's end, for the examples and tests that play Dart. */
  public BinaryMessenger getDartMessenger() {
    return dart;
  }

  private static class End implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private End peer;

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
      MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
      MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
        @Override public void success(Object value) {}
        @Override public void error(String code, String message, Object details) {}
        @Override public void notImplemented() {}
      };
      if (handler == null) {
        result.notImplemented();
      } else {
        // The handler runs at once on the caller's thread, while Flutter delivers the message to
        // the other side asynchronously.
        handler.onMethodCall(call, result);
      }
    }
  }
}
