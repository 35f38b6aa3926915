package com.torrivo.flutter_decompression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterDecompressionPluginTest {

  /**
   * A new folder for each test, removed afterwards, so output from one test never meets another's.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  /**
   * JUnit builds a new test object per method, so each test gets its own messenger, binding and
   * plug-in, and a detach in one test does not carry over.
   */
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterPluginBinding binding = new FlutterPluginBinding(messenger);
  private final FlutterDecompressionPlugin plugin = new FlutterDecompressionPlugin();
  /**
   * Set by call(): true when the reply came back while send() was still running;
   * extractFileWritesEachFormat requires it to be false.
   */
  private boolean repliedBeforeReturn;

  @Before
  public void attach() {
    plugin.onAttachedToEngine(binding);
  }

  /** Sends a call as the engine does and waits for the reply; "-" leaves an argument out. */
  private String call(String method, String filePath, String outPath) throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    // Only "-" omits a key; an empty string is still sent, so the tests can tell an absent path
    // from an empty one.
    if (!"-".equals(filePath)) arguments.put("filePath", filePath);
    if (!"-".equals(outPath)) arguments.put("outPath", outPath);
    String[] reply = new String[1];
    messenger.send("flutter_decompression", new MethodCall(method, arguments),
        new MethodChannel.Result() {
          public void success(Object result) {
            reply[0] = "success " + result;
          }

          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply[0] = "error " + errorCode;
          }

          public void notImplemented() {
            reply[0] = "notImplemented";
          }
        });
    // Read before the looper is pumped, so a handler that replies inside onMethodCall has already
    // filled reply[0] by here.
    repliedBeforeReturn = reply[0] != null;
    // At most 1000 rounds of a 10 ms sleep plus idle(), roughly ten seconds. After that, null is
    // returned, which fails the caller's assertEquals instead of hanging.
    for (int i = 0; reply[0] == null && i < 1000; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply[0];
  }

  private String extract(String archive, File out) throws Exception {
    return call("extractFile", new File("src/test/resources", archive).getPath(), out.getPath());
  }

  private static String read(File dir, String name) throws Exception {
    // Compares contents as UTF-8 text, for example "alpha\n" for docs/a.txt.
    return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
  }

  @Test
  public void getPlatformVersionAnswersTheRelease() throws Exception {
    // Build.VERSION.RELEASE is the release Robolectric emulates for this run, so the expected
    // string follows the configured SDK.
    assertEquals("success Android " + Build.VERSION.RELEASE,
        call("getPlatformVersion", "-", "-"));
  }

  @Test
  public void extractFileWritesEachFormat() throws Exception {
    // Each format extracts into its own folder named after the archive, and each must give the
    // same two files, one nested under docs.
    for (String archive : new String[] {"sample.zip", "sample.7z", "sample.rar", "old.rar"}) {
      File out = temp.newFolder(archive);
      assertEquals(archive, "success 解压成功", extract(archive, out));
      assertFalse(archive, repliedBeforeReturn);
      assertEquals(archive, "alpha\n", read(out, "docs/a.txt"));
      assertEquals(archive, "top\n", read(out, "top.txt"));
    }
  }

  @Test
  public void extractFileMakesMissingFolders() throws Exception {
    // Neither new nor new/out exists beforehand, so a success here shows the whole output path
    // gets created.
    File out = new File(temp.getRoot(), "new/out");
    assertEquals("success 解压成功", extract("nodirs.zip", out));
    assertEquals("alpha\n", read(out, "docs/a.txt"));
    assertEquals("top\n", read(out, "top.txt"));
  }

  @Test
  public void extractFileWithoutPathsAnswersError() throws Exception {
    String out = temp.getRoot().getPath();
    // An empty filePath, an absent filePath and an absent outPath each give error code -1.
    assertEquals("error -1", call("extractFile", "", out));
    assertEquals("error -1", call("extractFile", "-", out));
    assertEquals("error -1", call("extractFile", "src/test/resources/sample.7z", "-"));
  }

  @Test
  public void extractFileThatFailsAnswersErrorAndWritesNothingOutside() throws Exception {
    File out = temp.newFolder("out");
    assertEquals("error -1", extract("missing.zip", out));
    assertEquals("error -1", extract("slip.zip", out));
    // Here the target is an existing regular file rather than a folder; the next line checks that
    // no evil.txt appeared in the temp root, the parent of out.
    assertEquals("error -1", extract("sample.zip", temp.newFile("file.txt")));
    assertFalse(new File(temp.getRoot(), "evil.txt").exists());
  }

  @Test
  public void unknownMethodAnswersNotImplemented() throws Exception {
    // The plug-in is attached, so its own handler is what answers notImplemented for a method it
    // does not know.
    assertEquals("notImplemented", call("unknown", "-", "-"));
  }

  @Test
  public void detachedPluginIsNoLongerReached() throws Exception {
    plugin.onDetachedFromEngine(binding);
    assertEquals("notImplemented", call("getPlatformVersion", "-", "-"));
  }
}
