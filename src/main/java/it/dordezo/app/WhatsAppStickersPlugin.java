/*
 * Gives the web layer native calls through Capacitor: checking which WhatsApp packages are
 * installed, storing a sticker pack and asking WhatsApp to add it, launching WhatsApp, and saving
 * a video to the shared Movies folder. addPack writes the pack through StickerStore before it
 * sends the enable intent. This order matters because WhatsApp reads the pack back through
 * StickerContentProvider, using the identifier and authority carried in the intent. The result of
 * that intent comes back to onAddResult, which resolves the same PluginCall.
 */
package it.dordezo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Capacitor verso WhatsApp Stickers: il pacchetto viene aggiunto
 * direttamente nella app di WhatsApp.
 *
 *  - isWhatsAppInstalled() : quali app WhatsApp sono presenti
 *  - addPack(...)          : salva il pacchetto (immagini + icona + metadati) in
 *                            memoria e apre la finestra per aggiungerlo
 *  - openWhatsApp()        : apre WhatsApp
 *  - saveToGallery(...)    : salva il video nella Galleria
 */
@CapacitorPlugin(name = "WhatsAppStickers")
public class WhatsAppStickersPlugin extends Plugin {

  private static final String WHATSAPP = "com.whatsapp";
  private static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";

  /**
   * True when PackageManager returns info for the package; NameNotFoundException means it is
   * absent.
   */
  private boolean installed(String pkg) {
    try {
      getContext().getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Resolves with two booleans, for example {consumer: true, business: false}.
   */
  @PluginMethod
  public void isWhatsAppInstalled(PluginCall call) {
    JSObject result = new JSObject();
    result.put("consumer", installed(WHATSAPP));
    result.put("business", installed(WHATSAPP_BUSINESS));
    call.resolve(result);
  }

  /**
   * Expects an identifier, a base64 tray and a stickers array whose objects have a file, base64
   * data, and optional emojis and text. name and publisher default to "Sticker+".
   */
  @PluginMethod
  public void addPack(PluginCall call) {
    String identifier = call.getString("identifier");
    String name = call.getString("name", "Sticker+");
    String publisher = call.getString("publisher", "Sticker+");
    String trayData = call.getString("tray");
    JSArray stickers = call.getArray("stickers");

    // Validazione dei parametri lato applicazione
    if (!StickerStore.validId(identifier) || trayData == null || stickers == null
        || stickers.length() < 3 || stickers.length() > 30) {
      // Rejects before touching storage when the id is invalid, the tray or stickers are missing,
      // or there are fewer than 3 or more than 30 stickers.
      call.reject("Pacchetto non valido");
      return;
    }

    try {
      // 1) Salvataggio nella memoria privata (pack.json + icona + sticker)
      File dir = StickerStore.packDir(getContext(), identifier);
      // Wipes any earlier pack with this identifier, so stale stickers from it do not remain.
      // mkdirs then also creates files/packs on first use.
      StickerStore.deleteRecursive(dir);
      // mkdirs returns false if the directory still exists after the delete, and that aborts the
      // save.
      if (!dir.mkdirs()) throw new Exception("cartella non creata");

      // Base64.decode throws on malformed input, which the catch below turns into a failed save.
      StickerStore.write(new File(dir, "tray.png"), Base64.decode(trayData, Base64.DEFAULT));

      JSONArray stickerArray = new JSONArray();
      for (int i = 0; i < stickers.length(); i++) {
        JSONObject sticker = stickers.getJSONObject(i);
        String fileName = sticker.getString("file");
        // The name is checked before writing, so it cannot leave the pack directory. A bad name
        // partway through rejects the call after the earlier files are already written.
        if (!StickerStore.validFileName(fileName)) throw new Exception("nome file non valido");
        StickerStore.write(new File(dir, fileName), Base64.decode(sticker.getString("data"), Base64.DEFAULT));

        JSONObject entry = new JSONObject();
        entry.put("file", fileName);
        // A sticker without an emojis array gets a single default emoji.
        entry.put("emojis", sticker.optJSONArray("emojis") != null ? sticker.getJSONArray("emojis") : new JSONArray().put("😀"));
        entry.put("text", sticker.optString("text", ""));
        stickerArray.put(entry);
      }

      JSONObject meta = new JSONObject();
      meta.put("identifier", identifier);
      meta.put("name", name);
      meta.put("publisher", publisher);
      // getBoolean can return null; equals treats that as false.
      meta.put("animated", Boolean.TRUE.equals(call.getBoolean("animated", false)));
      meta.put("imageDataVersion", call.getString("imageDataVersion", "1"));
      meta.put("website", call.getString("website", ""));
      meta.put("privacyPolicy", call.getString("privacyPolicy", ""));
      meta.put("stickers", stickerArray);

      // pack.json is written last, so readPack sees the pack only after all of its images exist.
      StickerStore.write(new File(dir, "pack.json"), meta.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      call.reject("Salvataggio non riuscito: " + e.getMessage());
      return;
    }

    // 2) Intent di WhatsApp per aggiungere il pacchetto esposto dal provider
    Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
    // With the id and authority, WhatsApp can query /metadata/<id> and /stickers/<id> on the
    // provider.
    intent.putExtra("sticker_pack_id", identifier);
    intent.putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY);
    intent.putExtra("sticker_pack_name", name);

    // This check runs after saving, so the pack stays stored even when the call is rejected
    // because WhatsApp is missing.
    boolean hasWa = installed(WHATSAPP);
    boolean hasWaBusiness = installed(WHATSAPP_BUSINESS);
    if (!hasWa && !hasWaBusiness) {
      call.reject("WhatsApp non è installato", "NO_WHATSAPP");
      return;
    }
    // When only one of the two apps is installed, the intent targets that app.
    if (hasWa && !hasWaBusiness) intent.setPackage(WHATSAPP);
    else if (hasWaBusiness && !hasWa) intent.setPackage(WHATSAPP_BUSINESS);
    // Con entrambe installate l'intent resta senza pacchetto di destinazione.

    try {
      // Keeps the call and routes the activity result to onAddResult by its method name.
      startActivityForResult(call, intent, "onAddResult");
    } catch (ActivityNotFoundException e) {
      call.reject("WhatsApp non è installato", "NO_WHATSAPP");
    }
  }

  /** Salva un video nella cartella Movies/Sticker+ della Galleria. */
  @PluginMethod
  public void saveToGallery(PluginCall call) {
    // data is the base64 video; name and mime default to an mp4.
    String data = call.getString("data");
    String name = call.getString("name", "sticker-sonoro.mp4");
    String mime = call.getString("mime", "video/mp4");
    if (data == null) {
      call.reject("Nessun video");
      return;
    }
    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
    try {
      // Android 10 and later write through MediaStore into Movies/Sticker+. Older versions write
      // the file directly and then ask the media scanner to index it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Sticker+");
        // IS_PENDING 1 hides the item while the bytes are written; setting it back to 0 afterwards
        // makes the item visible.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) throw new Exception("Galleria non disponibile");
        try (OutputStream out = resolver.openOutputStream(uri)) {
          if (out == null) throw new Exception("Galleria non disponibile");
          out.write(bytes);
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
      } else {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Sticker+");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(bytes);
        }
        // The scan runs asynchronously with no callback, so the call resolves without waiting for
        // it.
        MediaScannerConnection.scanFile(getContext(), new String[]{ file.getAbsolutePath() }, new String[]{ mime }, null);
      }
      call.resolve();
    } catch (Exception e) {
      call.reject("Salvataggio nella Galleria non riuscito: " + e.getMessage());
    }
  }

  @PluginMethod
  public void openWhatsApp(PluginCall call) {
    PackageManager pm = getContext().getPackageManager();
    // Prefers the consumer app and falls back to the Business app.
    Intent launch = pm.getLaunchIntentForPackage(WHATSAPP);
    if (launch == null) launch = pm.getLaunchIntentForPackage(WHATSAPP_BUSINESS);
    if (launch == null) {
      call.reject("WhatsApp non è installato", "NO_WHATSAPP");
      return;
    }
    // NEW_TASK lets the launch start from the plugin's context.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(launch);
    call.resolve();
  }

  @ActivityCallback
  private void onAddResult(PluginCall call, ActivityResult result) {
    // The call can be null when the saved call is no longer available, and then there is nothing
    // to resolve.
    if (call == null) return;
    JSObject response = new JSObject();
    // RESULT_OK means the pack was added. Otherwise validation_error, when present, is passed on
    // as error, for example {added: false, error: "..."}.
    if (result.getResultCode() == Activity.RESULT_OK) {
      response.put("added", true);
    } else {
      response.put("added", false);
      Intent data = result.getData();
      if (data != null) {
        String validationError = data.getStringExtra("validation_error");
        if (validationError != null) response.put("error", validationError);
      }
    }
    call.resolve(response);
  }
}
