/*
 * Stores two packs through the plugin's addPack, then reads them back through the activity's
 * ContentResolver: metadata and sticker rows with query, file bytes with openAssetFileDescriptor,
 * and MIME types with getType. One pack has every optional field and the other has them removed,
 * so the rows show both stored values and defaults.
 */
package it.dordezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WhatsApp's reads, through the ContentResolver, of packs that the app stored with addPack. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {

  /**
   * JUnit builds a new instance for each test, so each test starts its own app and stores its
   * packs afresh.
   */
  private final StartedApp app = new StartedApp();
  private ContentResolver resolver;

  @Before
  public void storePacks() throws Exception {
    // With WhatsApp installed, addPack writes the pack and then waits on WhatsApp's result, so
    // these calls return no answer, but the files are already there.
    app.install("com.whatsapp");
    app.call("addPack", WhatsAppStickersPluginTest.pack("gatti"));
    JSONObject plain = WhatsAppStickersPluginTest.pack("cani");
    // Only identifier, tray and stickers are left in cani, so its metadata row shows the
    // provider's defaults.
    for (String key : new String[] {"name", "publisher", "animated", "imageDataVersion", "website", "privacyPolicy"}) {
      plain.remove(key);
    }
    app.call("addPack", plain);
    resolver = app.activity.getContentResolver();
  }

  private static Uri uri(String path) {
    return Uri.parse("content://" + StickerContentProvider.AUTHORITY + "/" + path);
  }

  /** Each row as its values joined by "|". */
  private String rows(String path) {
    StringBuilder out = new StringBuilder();
    try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
      while (cursor.moveToNext()) {
        // A null value would be appended as the text null, so the empty fields expected below must
        // be empty strings in the cursor.
        for (int i = 0; i < cursor.getColumnCount(); i++) out.append(i > 0 ? "|" : "").append(cursor.getString(i));
        out.append('\n');
      }
    }
    return out.toString();
  }

  private String open(String path) throws Exception {
    try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(uri(path), "r");
         InputStream in = file.createInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void metadataHasARowPerPack() throws Exception {
    // Thirteen columns with animated last: gatti's true shows as 1 and cani's missing flag as 0,
    // while cani's missing imageDataVersion reads 1 beside gatti's 2.
    String gatti = "gatti|Gatti|Io|tray.png||||https://gatti.example|https://gatti.example/privacy||2|0|1\n";
    String cani = "cani|Sticker+|Sticker+|tray.png|||||||1|0|0\n";
    assertEquals(gatti, rows("metadata/gatti"));
    String all = rows("metadata");
    // Accepts either order, since the provider's row order for all packs is not relied on.
    assertEquals(all.startsWith("gatti") ? gatti + cani : cani + gatti, all);
    try (Cursor cursor = resolver.query(uri("metadata"), null, null, null, null)) {
      assertEquals("sticker_pack_identifier", cursor.getColumnName(0));
      assertEquals("animated_sticker_pack", cursor.getColumnName(12));
    }
  }

  @Test
  public void stickersHasARowPerSticker() {
    // The tray gives no row; s2, stored without emojis, gets one default emoji, and s3, stored
    // without text, an empty text column.
    assertEquals("s1.webp|😺,🎉|gatto\ns2.webp|😀|cane\ns3.png|🐟|\n", rows("stickers/gatti"));
  }

  @Test
  public void unknownPacksGiveNoRowsAndUnhandledUrisThrow() {
    assertEquals("", rows("metadata/nessuno"));
    // A .. segment gives an empty cursor, like any unknown identifier.
    assertEquals("", rows("metadata/.."));
    assertEquals("", rows("stickers/nessuno"));
    // Asset paths are only for opening files, not for query, and an extra segment after the
    // identifier is no known path; both throw.
    assertThrows(IllegalArgumentException.class, () -> rows("stickers_asset/gatti/s1.webp"));
    assertThrows(IllegalArgumentException.class, () -> rows("metadata/gatti/altro"));
  }

  @Test
  public void stickerAssetsAreTheStoredBytes() throws Exception {
    assertEquals("uno", open("stickers_asset/gatti/s1.webp"));
    assertEquals("tray", open("stickers_asset/gatti/tray.png"));
  }

  @Test
  public void stickerAssetsRefuseBadNamesAndMissingFiles() {
    // pack.json lies in the pack directory but is no sticker image, s.1.webp has a second dot,
    // gat!ti is no valid identifier, s9.webp was never stored, and stickers/gatti is a row path.
    for (String path : new String[] {"stickers_asset/gatti/pack.json", "stickers_asset/gatti/s.1.webp",
        "stickers_asset/gat!ti/s1.webp", "stickers_asset/gatti/s9.webp", "stickers/gatti"}) {
      assertThrows(path, FileNotFoundException.class, () -> open(path));
    }
  }

  @Test
  public void getTypeTellsListsItemsAndImagesApart() {
    String base = "/vnd.it.dordezo.app.stickercontentprovider.";
    assertEquals("vnd.android.cursor.dir" + base + "metadata", resolver.getType(uri("metadata")));
    assertEquals("vnd.android.cursor.item" + base + "metadata", resolver.getType(uri("metadata/gatti")));
    assertEquals("vnd.android.cursor.dir" + base + "stickers", resolver.getType(uri("stickers/gatti")));
    assertEquals("image/png", resolver.getType(uri("stickers_asset/gatti/tray.png")));
    assertEquals("image/webp", resolver.getType(uri("stickers_asset/gatti/s1.webp")));
  }
}
