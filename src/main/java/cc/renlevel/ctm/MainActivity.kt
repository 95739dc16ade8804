package cc.renlevel.ctm

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The Flutter host; its channel is the UI's way into [NativeApi]. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val api = NativeApi(applicationContext) { this }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NativeApi.CHANNEL)
            .setMethodCallHandler { call, result -> api.handle(call, result) }
    }
}
