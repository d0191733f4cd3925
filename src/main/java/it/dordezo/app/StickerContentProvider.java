package it.dordezo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ContentProvider dei pacchetti di sticker letto da WhatsApp:
 *
 *  - query() restituisce i cursor con i metadati dei pacchetti e l'elenco
 *    degli sticker;
 *  - openAssetFile() apre i file WebP/PNG dallo storage interno;
 *  - i parametri degli URI sono validati prima di accedere ai file.
 *
 * I dati arrivano da StickerStore, popolato dalla UI web tramite il plugin.
 */
public class StickerContentProvider extends ContentProvider {

  // Authority del provider.
  public static final String AUTHORITY = "it.dordezo.app.stickercontentprovider";

  /**
   * Maps authority-relative paths to the codes below; anything else matches NO_MATCH (-1), which
   * query and getType reject.
   */
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  private static final int METADATA = 1;       // /metadata
  private static final int METADATA_SINGLE = 2;// /metadata/<id>
  private static final int STICKERS = 3;       // /stickers/<id>
  private static final int STICKER_ASSET = 4;  // /stickers_asset/<id>/<file>

  static {
    // Each '*' matches exactly one segment, so metadata/a/b or stickers_asset/x match no code.
    MATCHER.addURI(AUTHORITY, "metadata", METADATA);
    MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE);
    MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
    MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKER_ASSET);
  }

  // Colonne del cursor del pacchetto.
  private static final String[] PACK_COLUMNS = {
      "sticker_pack_identifier",
      "sticker_pack_name",
      "sticker_pack_publisher",
      "sticker_pack_icon",
      "android_play_store_link",
      "ios_app_download_link",
      "sticker_pack_publisher_email",
      "sticker_pack_publisher_website",
      "sticker_pack_privacy_policy_website",
      "sticker_pack_license_agreement_website",
      "image_data_version",
      "whatsapp_will_not_cache_stickers",
      "animated_sticker_pack",
  };

  /**
   * Column order must follow the add() order in stickerCursor: file name, comma-joined emojis,
   * accessibility text.
   */
  private static final String[] STICKER_COLUMNS = {
      "sticker_file_name",
      "sticker_emoji",
      "sticker_accessibility_text",
  };

  /**
   * Nothing to set up here: storage paths are resolved from getContext() on every call.
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Context context = getContext();
    // A null context means the provider is not attached yet, and the caller gets no cursor.
    if (context == null) return null;

    switch (MATCHER.match(uri)) {
      case METADATA:
        return packCursor(uri, StickerStore.allPacks(context));
      case METADATA_SINGLE: {
        // The last segment is the <id>. readPack returns null for an invalid id or an unreadable
        // pack, and that null becomes an empty cursor rather than an error.
        String id = uri.getLastPathSegment();
        JSONObject pack = StickerStore.readPack(context, id);
        List<JSONObject> packs = pack == null ? Collections.emptyList() : Collections.singletonList(pack);
        return packCursor(uri, packs);
      }
      case STICKERS:
        // A missing or invalid pack passes null here, giving a cursor with columns but no rows.
        return stickerCursor(uri, StickerStore.readPack(context, uri.getLastPathSegment()));
      default:
        // Also reached for stickers_asset URIs, which are only served through openAssetFile.
        throw new IllegalArgumentException("URI non gestito: " + uri);
    }
  }

  /**
   * Builds one row per pack. Missing keys fall back to empty strings, and imageDataVersion falls
   * back to "1".
   */
  private Cursor packCursor(Uri uri, List<JSONObject> packs) {
    MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
    for (JSONObject pack : packs) {
      // Values are added by position, so a column added to PACK_COLUMNS needs a matching add() at
      // the same place; for example, the thirteenth add fills animated_sticker_pack.
      cursor.newRow()
          .add(pack.optString("identifier"))
          .add(pack.optString("name"))
          .add(pack.optString("publisher"))
          // La tray icon è accessibile come sticker normale della directory pack.
          .add("tray.png")
          .add(pack.optString("playStoreLink", ""))
          .add("")
          .add("")
          .add(pack.optString("website", ""))
          .add(pack.optString("privacyPolicy", ""))
          .add("")
          .add(pack.optString("imageDataVersion", "1"))
          .add(0) // whatsapp_will_not_cache_stickers
          .add(pack.optBoolean("animated") ? 1 : 0);
    }
    // Registers the URI on the cursor so that observers of that URI can be told to requery.
    setNotify(cursor, uri);
    return cursor;
  }

  /**
   * Turns the pack's stickers array into rows and skips entries that are not JSON objects.
   */
  private Cursor stickerCursor(Uri uri, JSONObject pack) {
    MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
    if (pack != null) {
      JSONArray stickers = pack.optJSONArray("stickers");
      if (stickers != null) {
        for (int i = 0; i < stickers.length(); i++) {
          JSONObject sticker = stickers.optJSONObject(i);
          if (sticker == null) continue;
          JSONArray emojis = sticker.optJSONArray("emojis");
          StringBuilder emojiList = new StringBuilder();
          if (emojis != null) {
            for (int e = 0; e < emojis.length(); e++) {
              // Emojis are joined with commas and no spaces, so ["😀","🎉"] becomes "😀,🎉". An absent
              // array gives an empty string.
              if (e > 0) emojiList.append(',');
              emojiList.append(emojis.optString(e));
            }
          }
          cursor.newRow()
              .add(sticker.optString("file"))
              .add(emojiList.toString())
              .add(sticker.optString("text", ""));
        }
      }
    }
    setNotify(cursor, uri);
    return cursor;
  }

  private void setNotify(MatrixCursor cursor, Uri uri) {
    Context context = getContext();
    if (context != null) {
      cursor.setNotificationUri(context.getContentResolver(), uri);
    }
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    Context context = getContext();
    // Only STICKER_ASSET URIs can open files, and every failure is reported as
    // FileNotFoundException.
    if (context == null || MATCHER.match(uri) != STICKER_ASSET) {
      throw new FileNotFoundException(uri.toString());
    }
    // /stickers_asset/<id>/<file>
    List<String> segments = uri.getPathSegments();
    if (segments.size() != 3) throw new FileNotFoundException(uri.toString());

    String id = segments.get(1);
    String file = segments.get(2);
    // Validazione dei parametri: niente path traversal né nomi strani.
    if (!StickerStore.validId(id) || !StickerStore.validFileName(file)) {
      throw new FileNotFoundException(uri.toString());
    }
    // With both names checked, target is a direct child of packDir. tray.png is served the same
    // way as any sticker.
    File target = new File(StickerStore.packDir(context, id), file);
    if (!target.exists()) throw new FileNotFoundException(uri.toString());

    // Opens the file read-only. Offset 0 with UNKNOWN_LENGTH lets the reader take the whole file.
    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
    return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override
  public String getType(Uri uri) {
    switch (MATCHER.match(uri)) {
      case METADATA:
        return "vnd.android.cursor.dir/vnd.it.dordezo.app.stickercontentprovider.metadata";
      case METADATA_SINGLE:
        return "vnd.android.cursor.item/vnd.it.dordezo.app.stickercontentprovider.metadata";
      case STICKERS:
        return "vnd.android.cursor.dir/vnd.it.dordezo.app.stickercontentprovider.stickers";
      // The type is chosen from the name alone: "a.png" gives image/png, while "a.webp" or any
      // other name gives image/webp.
      case STICKER_ASSET: {
        // I file .png sono image/png, tutti gli altri image/webp.
        String last = uri.getLastPathSegment();
        if (last != null && last.endsWith(".png")) return "image/png";
        return "image/webp";
      }
      default:
        throw new IllegalArgumentException("URI non gestito: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The provider is read-only; packs change only through StickerStore, called from the plugin.
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
