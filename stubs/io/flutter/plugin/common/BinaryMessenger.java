// Stand-in for Flutter's embedding (no registry here serves it): one end of the channel between
// the platform side and the Dart side. Method calls pass as they are, with no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
