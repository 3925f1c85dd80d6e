// Stand-in for Flutter's embedding (no registry here serves it): an engine is only its
// DartExecutor here; no Dart code runs.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
