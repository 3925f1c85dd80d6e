package com.quarimex.tech.centralpay;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;

/** Plays a Dart call on a channel and records what the platform side answered. */
public final class Reply implements MethodChannel.Result {
  public boolean answered;
  public boolean notImplemented;
  public Object value;
  public String errorCode;
  public Object errorDetails;

  public static Reply call(BinaryMessenger dart, String channel, String method, Object arguments) {
    Reply reply = new Reply();
    new MethodChannel(dart, channel).invokeMethod(method, arguments, reply);
    return reply;
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> map() {
    return (Map<String, Object>) value;
  }

  @Override
  public void success(Object result) {
    answered = true;
    value = result;
  }

  @Override
  public void error(String code, String message, Object details) {
    answered = true;
    errorCode = code;
    errorDetails = details;
  }

  @Override
  public void notImplemented() {
    answered = true;
    notImplemented = true;
  }

  @Override
  public String toString() {
    return errorCode != null ? "error " + errorCode : notImplemented ? "notImplemented" : String.valueOf(value);
  }
}
