/*
 * Exposes archive extraction to Flutter over the "flutter_decompression" method channel.
 * onMethodCall checks the two path arguments, runs Extract.doExtract on a background thread and
 * replies with success or an error.
 */
package com.torrivo.flutter_decompression;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterDecompressionPlugin implements FlutterPlugin,
  MethodChannel.MethodCallHandler {

  private MethodChannel channel;
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side uses, or calls never reach this handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_decompression");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("extractFile")) {
      String filePath = call.argument("filePath");//压缩包路径
      String outPath = call.argument("outPath");//压缩包输出路径
      // Both checks reply with error code "-1" and return before any thread starts, so each call
      // gets exactly one reply.
      if(filePath ==null || TextUtils.isEmpty(filePath)){
        result.error("-1", "filePath不能为空","filePath不能为空");
        return;
      }
      if(outPath ==null || TextUtils.isEmpty(outPath)){
        result.error("-1", "outPath不能为空","outPath不能为空");
        return;
      }
      // A new Extract is created per call, so parallel calls do not share an instance.
      Extract extract = new Extract();
      // Extraction runs on its own thread so the platform thread stays free; the reply is posted
      // back to the main thread after every item is written or one fails.
      Handler mainHandler = new Handler(Looper.getMainLooper());
      new Thread(() -> {
        boolean extracted = extract.doExtract(filePath,outPath);
        mainHandler.post(() -> {
          if(extracted){
            result.success("解压成功");
          }else{
            result.error("-1", "解压失败","解压失败");
          }
        });
      }).start();
    } else {
      // Any other method name gets the standard not-implemented reply.
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Clearing the handler stops calls from reaching this plugin once the engine detaches.
    channel.setMethodCallHandler(null);
  }
}
