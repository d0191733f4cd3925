/*
 * Drives each plugin method as the page would, through StartedApp.call, which posts a JSON message
 * to the bridge and returns the last answer the bridge sent back. Tests install empty packages to
 * decide which WhatsApp apps exist, then look at the stored pack files, the intents the activity
 * started and the MediaStore rows. addPack gives no answer while WhatsApp's result is pending; a
 * test feeds that result with receiveResult and then reads it with answer.
 */
package it.dordezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's calls, reached as the web page reaches them: through the started app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppStickersPluginTest {

  private final StartedApp app = new StartedApp();

  /**
   * Sticker and tray data travel as Base64 of the UTF-8 bytes, so the stored files should hold the
   * plain text again.
   */
  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /** A valid pack of three stickers; the second has no emojis and the third no text. */
  static JSONObject pack(String identifier) throws Exception {
    // Only s1 has both emojis and text, so s2 and s3 show the defaults the plugin fills in.
    JSONArray stickers = new JSONArray()
        .put(new JSONObject().put("file", "s1.webp").put("data", base64("uno"))
            .put("emojis", new JSONArray().put("😺").put("🎉")).put("text", "gatto"))
        .put(new JSONObject().put("file", "s2.webp").put("data", base64("due")).put("text", "cane"))
        .put(new JSONObject().put("file", "s3.png").put("data", base64("tre")).put("emojis", new JSONArray().put("🐟")));
    // Every optional field is set here; StickerContentProviderTest removes them to check the
    // defaults.
    return new JSONObject().put("identifier", identifier).put("name", "Gatti").put("publisher", "Io")
        .put("tray", base64("tray")).put("stickers", stickers).put("animated", true)
        .put("imageDataVersion", "2").put("website", "https://gatti.example")
        .put("privacyPolicy", "https://gatti.example/privacy");
  }

  private File packDir(String identifier) {
    return StickerStore.packDir(app.context, identifier);
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * The code is empty when the error carries none, so such an answer reads as a leading space and
   * the message, for example " Pacchetto non valido".
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").optString("code", "") + " " + answer.getJSONObject("error").getString("message");
  }

  @Test
  public void isWhatsAppInstalledTellsWhichAppsThereAre() throws Exception {
    JSONObject none = app.call("isWhatsAppInstalled", new JSONObject()).getJSONObject("data");
    assertFalse(none.getBoolean("consumer") || none.getBoolean("business"));
    app.install("com.whatsapp.w4b");
    JSONObject business = app.call("isWhatsAppInstalled", new JSONObject()).getJSONObject("data");
    // One compared string shows both flags in a failure message; only the business package is
    // installed at this point.
    assertEquals("{false, true}", "{" + business.getBoolean("consumer") + ", " + business.getBoolean("business") + "}");
    app.install("com.whatsapp");
    JSONObject both = app.call("isWhatsAppInstalled", new JSONObject()).getJSONObject("data");
    assertTrue(both.getBoolean("consumer") && both.getBoolean("business"));
  }

  @Test
  public void addPackStoresThePackAndAsksWhatsAppToAddIt() throws Exception {
    app.install("com.whatsapp");
    // The call waits for WhatsApp's result, so call reads no answer yet, though the files below
    // are already written.
    assertNull("no answer before WhatsApp's", app.call("addPack", pack("gatti")));

    File dir = packDir("gatti");
    assertEquals("tray", read(new File(dir, "tray.png")));
    assertEquals("uno", read(new File(dir, "s1.webp")));
    assertEquals("due", read(new File(dir, "s2.webp")));
    assertEquals("tre", read(new File(dir, "s3.png")));
    // pack.json keeps the metadata; the sticker data itself is only in the separate files above.
    JSONObject meta = new JSONObject(read(new File(dir, "pack.json")));
    assertEquals("gatti Gatti Io true 2 https://gatti.example https://gatti.example/privacy",
        meta.getString("identifier") + " " + meta.getString("name") + " " + meta.getString("publisher") + " "
            + meta.getBoolean("animated") + " " + meta.getString("imageDataVersion") + " "
            + meta.getString("website") + " " + meta.getString("privacyPolicy"));
    JSONArray stickers = meta.getJSONArray("stickers");
    // Each stored sticker keeps file, emojis and text in that order and no data field; s2 got one
    // default emoji and s3 an empty text.
    assertEquals("{\"file\":\"s1.webp\",\"emojis\":[\"😺\",\"🎉\"],\"text\":\"gatto\"}", stickers.getJSONObject(0).toString());
    assertEquals("{\"file\":\"s2.webp\",\"emojis\":[\"😀\"],\"text\":\"cane\"}", stickers.getJSONObject(1).toString());
    assertEquals("{\"file\":\"s3.png\",\"emojis\":[\"🐟\"],\"text\":\"\"}", stickers.getJSONObject(2).toString());

    // With only com.whatsapp installed the request is addressed to that package.
    Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
    assertEquals("com.whatsapp", intent.getPackage());
    assertEquals("gatti", intent.getStringExtra("sticker_pack_id"));
    assertEquals(StickerContentProvider.AUTHORITY, intent.getStringExtra("sticker_pack_authority"));
    assertEquals("Gatti", intent.getStringExtra("sticker_pack_name"));

    // Feeding RESULT_OK back and idling the loopers lets the pending addPack call resolve with
    // added true.
    shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, null);
    JSONObject answer = app.answer();
    assertEquals("addPack", answer.getString("methodName"));
    assertEquals("{\"added\":true}", answer.getJSONObject("data").toString());
  }

  @Test
  public void addPackPassesOnWhatsAppsRefusalAndTargetsNoAppWhenBothAreThere() throws Exception {
    app.install("com.whatsapp");
    app.install("com.whatsapp.w4b");
    app.call("addPack", pack("gatti"));
    Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // With both apps installed the intent names no package, leaving the choice of app open.
    assertNull(intent.getPackage());
    // A refusal passes the validation_error extra on as the error; the second pack, refused
    // without extras, answers only added false.
    shadowOf(app.activity).receiveResult(intent, Activity.RESULT_CANCELED,
        new Intent().putExtra("validation_error", "tray troppo grande"));
    assertEquals("{\"added\":false,\"error\":\"tray troppo grande\"}", app.answer().getJSONObject("data").toString());

    app.call("addPack", pack("cani"));
    intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    shadowOf(app.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
    assertEquals("{\"added\":false}", app.answer().getJSONObject("data").toString());
  }

  @Test
  public void addPackOnlyTargetsBusinessWhenItIsTheOneInstalled() throws Exception {
    app.install("com.whatsapp.w4b");
    app.call("addPack", pack("gatti"));
    // Only w4b is installed, so the request is addressed to it.
    assertEquals("com.whatsapp.w4b", shadowOf(app.activity).getNextStartedActivityForResult().intent.getPackage());
  }

  @Test
  public void addPackRejectsBadInputAndAMissingWhatsApp() throws Exception {
    // Built from the pack's first two stickers and from 31 copies of the first, so counts of 2 and
    // 31 are both refused while the 3 of pack pass.
    JSONArray stickers = pack("x").getJSONArray("stickers");
    JSONArray two = new JSONArray().put(stickers.get(0)).put(stickers.get(1));
    JSONArray thirtyOne = new JSONArray();
    for (int i = 0; i < 31; i++) thirtyOne.put(stickers.get(0));
    // A path-like identifier, a missing tray and both bad sticker counts all fail before anything
    // is written, each with no error code.
    assertEquals(" Pacchetto non valido", error(app.call("addPack", pack("../gatti"))));
    JSONObject noTray = pack("gatti");
    noTray.remove("tray");
    assertEquals(" Pacchetto non valido", error(app.call("addPack", noTray)));
    assertEquals(" Pacchetto non valido", error(app.call("addPack", pack("gatti").put("stickers", two))));
    assertEquals(" Pacchetto non valido", error(app.call("addPack", pack("gatti").put("stickers", thirtyOne))));
    assertFalse(packDir("gatti").exists());

    JSONObject badName = pack("gatti");
    // A file name reaching the parent directory is refused only while saving, with its own
    // message, and no pack.json is left behind.
    badName.getJSONArray("stickers").getJSONObject(2).put("file", "../x.png");
    assertEquals(" Salvataggio non riuscito: nome file non valido", error(app.call("addPack", badName)));
    assertFalse(new File(packDir("gatti"), "pack.json").exists());

    // No WhatsApp is installed in this test, so the valid pack is stored first and then rejected
    // with NO_WHATSAPP.
    assertEquals("NO_WHATSAPP WhatsApp non è installato", error(app.call("addPack", pack("gatti"))));
    assertTrue("the pack stays stored", new File(packDir("gatti"), "pack.json").exists());
  }

  @Test
  public void openWhatsAppStartsTheConsumerAppFirst() throws Exception {
    // Business is installed first, so starting the consumer app shows a preference and not install
    // order.
    app.install("com.whatsapp.w4b");
    app.install("com.whatsapp");
    assertTrue(app.call("openWhatsApp", new JSONObject()).getBoolean("success"));
    assertEquals("com.whatsapp", shadowOf(app.activity).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void openWhatsAppFallsBackToBusinessElseRejects() throws Exception {
    // With neither app installed the call is rejected with NO_WHATSAPP; with business alone,
    // business is started.
    assertEquals("NO_WHATSAPP WhatsApp non è installato", error(app.call("openWhatsApp", new JSONObject())));
    app.install("com.whatsapp.w4b");
    app.call("openWhatsApp", new JSONObject());
    assertEquals("com.whatsapp.w4b", shadowOf(app.activity).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void saveToGalleryPutsTheVideoInMoviesStickerPlus() throws Exception {
    // The video arrives as Base64 data with its file name and MIME type.
    JSONObject answer = app.call("saveToGallery",
        new JSONObject().put("data", base64("video")).put("name", "clip.webm").put("mime", "video/webm"));
    assertTrue(answer.getBoolean("success"));
    ContentResolver resolver = app.context.getContentResolver();
    // The row is looked up in the primary external volume's video collection.
    Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    try (Cursor cursor = resolver.query(videos, new String[] {MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // RELATIVE_PATH Movies/Sticker+ places the file, and IS_PENDING 0 shows the entry was
      // finished and not left pending.
      assertEquals("clip.webm video/webm Movies/Sticker+ 0", cursor.getString(1) + " " + cursor.getString(2) + " "
          + cursor.getString(3) + " " + cursor.getInt(4));
      // The row's _ID appended to the collection URI opens the stored bytes, which must equal the
      // decoded data.
      try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(videos, cursor.getString(0)))) {
        assertArrayEquals("video".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
      }
    }
  }

  @Test
  public void saveToGalleryRejectsACallWithoutData() throws Exception {
    // A call with a name but no data is refused, with no error code.
    assertEquals(" Nessun video", error(app.call("saveToGallery", new JSONObject().put("name", "clip.mp4"))));
  }
}
