/*
 * Keeps each sticker pack as a directory under the app's private files/packs. pack.json holds the
 * metadata and the images sit beside it. The plugin writes packs with packDir, deleteRecursive and
 * write; the provider reads them with readPack, allPacks and packDir. validId and validFileName
 * are the shared checks that keep every path a single plain name under root.
 */
package it.dordezo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Archiviazione locale dei pacchetti, nella memoria PRIVATA dell'app
 * (getFilesDir). Niente permesso di archiviazione necessario.
 * Struttura:  files/packs/<identifier>/{pack.json, tray.png, sticker .webp/.png}
 */
final class StickerStore {

  private StickerStore() {}

  static File root(Context context) {
    return new File(context.getFilesDir(), "packs");
  }

  static File packDir(Context context, String identifier) {
    return new File(root(context), identifier);
  }

  /**
   * Accepts 1 to 128 letters, digits, underscores, dots, hyphens or spaces. "." and ".." fit the
   * pattern, hence the explicit exclusions; "a..b" is still accepted as a single segment.
   */
  static boolean validId(String identifier) {
    // Identificativi ammessi: lettere, cifre, _ . - spazio; mai "." o ".."
    return identifier != null
        && identifier.length() > 0
        && identifier.length() <= 128
        && identifier.matches("[A-Za-z0-9_.\\- ]+")
        && !identifier.equals(".")
        && !identifier.equals("..");
  }

  /**
   * No dot before the extension and no separators: "s_01.webp" passes, while "s.1.webp" and
   * "../x.png" fail.
   */
  static boolean validFileName(String name) {
    // Solo nomi semplici con estensione .webp o .png
    return name != null && name.matches("[A-Za-z0-9_\\-]+\\.(webp|png)");
  }

  /**
   * Overwrites the target, and the stream is closed even when write throws.
   */
  static void write(File target, byte[] bytes) throws IOException {
    try (FileOutputStream fos = new FileOutputStream(target)) {
      fos.write(bytes);
    }
  }

  /**
   * Deletes the children before the directory itself, since File.delete fails on a non-empty
   * directory. Failed deletes are ignored.
   */
  static void deleteRecursive(File dir) {
    if (dir == null || !dir.exists()) return;
    File[] children = dir.listFiles();
    if (children != null) for (File c : children) deleteRecursive(c);
    dir.delete();
  }

  /**
   * Returns null for an invalid id, a missing pack.json, a read error or malformed JSON.
   */
  static JSONObject readPack(Context context, String identifier) {
    if (!validId(identifier)) return null;
    File meta = new File(packDir(context, identifier), "pack.json");
    if (!meta.exists()) return null;
    try (InputStream in = new FileInputStream(meta)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[8192];
      int n;
      while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
      return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Keeps every subdirectory of root whose pack.json parses; a missing root gives an empty list.
   * The order follows listFiles, which is unspecified.
   */
  static List<JSONObject> allPacks(Context context) {
    List<JSONObject> out = new ArrayList<>();
    File[] dirs = root(context).listFiles();
    if (dirs == null) return out;
    for (File d : dirs) {
      if (!d.isDirectory()) continue;
      JSONObject pack = readPack(context, d.getName());
      if (pack != null) out.add(pack);
    }
    return out;
  }
}
