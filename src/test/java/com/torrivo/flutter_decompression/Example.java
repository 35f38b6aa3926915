package com.torrivo.flutter_decompression;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Flutter engine's part under Robolectric. Attaches the plug-in, sends one
 * call on "flutter_decompression" from -Dmethod, -DfilePath and -DoutPath, waits for the reply on
 * the main looper, prints it and detaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    // Without -Dmethod the call is extractFile, and a filePath or outPath property that is unset
    // is left out of the map instead of being put as null.
    String method = System.getProperty("method", "extractFile");
    Map<String, Object> arguments = new HashMap<>();
    for (String key : new String[] {"filePath", "outPath"}) {
      if (System.getProperty(key) != null) {
        arguments.put(key, System.getProperty(key));
      }
    }
    BinaryMessenger messenger = new BinaryMessenger();
    FlutterPluginBinding binding = new FlutterPluginBinding(messenger);
    FlutterDecompressionPlugin plugin = new FlutterDecompressionPlugin();
    plugin.onAttachedToEngine(binding);
    // A one-element array, so the anonymous Result can set the flag that the loop below reads;
    // each of its three callbacks sets it.
    boolean[] replied = new boolean[1];
    messenger.send("flutter_decompression", new MethodCall(method, arguments),
        new MethodChannel.Result() {
          public void success(Object result) {
            System.out.println(method + ": success " + result);
            replied[0] = true;
          }

          public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println(method + ": error " + errorCode + " " + errorMessage);
            replied[0] = true;
          }

          public void notImplemented() {
            System.out.println(method + ": notImplemented");
            replied[0] = true;
          }
        });
    // Under Robolectric, work posted to the main looper waits until idle() runs it, so a reply the
    // plug-in posts there only arrives here; the loop has no limit and spins forever if no
    // callback ever fires.
    while (!replied[0]) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    plugin.onDetachedFromEngine(binding);
  }
}
