// Stand-in for Flutter's embedding: only the members this app calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * It takes no Context here, unlike Flutter's FlutterEngine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
