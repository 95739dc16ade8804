// Stand-in for the Flutter engine (no registry here serves Flutter, and the engine with the app's Dart
// UI is a host that can't run here): it holds the messenger that the app's channels are set on.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
