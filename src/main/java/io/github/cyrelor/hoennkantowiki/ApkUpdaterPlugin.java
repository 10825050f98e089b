/*
 * Downloads an update APK into the app cache on a background thread, checks its SHA-256 against
 * the caller's value, and hands the saved file to the system package installer. download accepts
 * only URLs with the expected prefix and .apk suffix plus a 64-hex-digit hash, and a static flag
 * lets only one download run at a time. Progress events go to listeners while the bytes stream.
 * install must follow a successful download, because it reads the fixed cache path that download
 * renames the verified file to.
 */
package io.github.cyrelor.hoennkantowiki;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Baixa o APK da nova versão, confere o SHA-256 esperado e entrega ao instalador do sistema.
 * URL e hash recebidos são validados antes do download.
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

  private static final String PREFIXO = "https://downloads.example/apk/";
  /**
   * Static, so it is shared by all instances of the plugin; a download thread sets it and its
   * finally block clears it, and any call made in between is rejected with OCUPADO.
   */
  private static final AtomicBoolean baixando = new AtomicBoolean();

  @PluginMethod
  public void download(PluginCall call) {
    final String url = call.getString("url", "");
    final String sha256 = call.getString("sha256", "");
    if (url == null || !url.startsWith(PREFIXO) || !url.endsWith(".apk")) {
      call.reject("Endereço de atualização inválido.", "URL");
      return;
    }
    // Accepts exactly 64 hex digits in either case; the digest comparison below also ignores case.
    if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
      call.reject("SHA-256 da atualização inválido.", "SHA");
      return;
    }
    // compareAndSet checks and claims the flag in one atomic step, so two concurrent calls cannot
    // both start a thread.
    if (!baixando.compareAndSet(false, true)) {
      call.reject("Download em andamento.", "OCUPADO");
      return;
    }
    new Thread(
            () -> {
              File dir = new File(getContext().getCacheDir(), "updates");
              // Bytes go to a .part file first, so update.apk appears only after the hash matched
              // and the rename succeeded.
              File destino = new File(dir, "update.apk.part");
              File apk = new File(dir, "update.apk");
              HttpURLConnection conexao = null;
              try {
                // A missing directory that mkdirs cannot create is reported as a lack of space.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                  throw new Exception("Sem espaço para o download.");
                }

                conexao = (HttpURLConnection) new URL(url).openConnection();
                conexao.setConnectTimeout(20000);
                conexao.setReadTimeout(30000);
                conexao.connect();
                if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                  throw new Exception("Servidor respondeu " + conexao.getResponseCode() + ".");
                }

                // This is -1 when the server sends no length, and percent is then reported as -1.
                long total = conexao.getContentLengthLong();
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long lidos = 0;
                int ultimo = -1;
                byte[] buffer = new byte[65536];
                try (InputStream in = conexao.getInputStream();
                    FileOutputStream out = new FileOutputStream(destino)) {
                  int n;
                  while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sha.update(buffer, 0, n);
                    lidos += n;
                    // Example: 5,000,000 of 20,000,000 bytes gives 25; the long multiplication
                    // avoids overflow on large files.
                    int pct = total > 0 ? (int) (lidos * 100 / total) : -1;
                    // An event fires only when the whole percent changes, so there are about 101
                    // events per download; with an unknown total only the first chunk triggers
                    // one.
                    if (pct != ultimo) {
                      ultimo = pct;
                      JSObject p = new JSObject();
                      p.put("percent", pct);
                      p.put("bytes", lidos);
                      p.put("total", total);
                      notifyListeners("progress", p);
                    }
                  }
                }

                StringBuilder hex = new StringBuilder();
                for (byte b : sha.digest()) {
                  // Two lowercase hex digits per byte give the 64-character string for comparison.
                  hex.append(String.format("%02x", b));
                }
                if (!hex.toString().equalsIgnoreCase(sha256)) {
                  destino.delete();
                  throw new Exception("O arquivo baixado não confere (SHA-256).");
                }
                // A false return, for example when the rename cannot replace an existing
                // update.apk, rejects the call.
                if (!destino.renameTo(apk)) {
                  throw new Exception("Não foi possível salvar o APK.");
                }
                JSObject resultado = new JSObject();
                resultado.put("path", apk.getAbsolutePath());
                call.resolve(resultado);
              } catch (Exception e) {
                // Removes any partial file on every failure path; after a hash mismatch the file
                // is already gone, and the second delete does nothing.
                destino.delete();
                call.reject(e.getMessage() == null ? "Falha no download." : e.getMessage(), "DOWNLOAD");
              } finally {
                // Cleared whatever the outcome, so a later download can start.
                baixando.set(false);
                if (conexao != null) {
                  conexao.disconnect();
                }
              }
            })
        .start();
  }

  @PluginMethod
  public void install(PluginCall call) {
    // This is the same path that download renames the verified file to.
    File apk = new File(getContext().getCacheDir(), "updates/update.apk");
    if (!apk.isFile()) {
      call.reject("Baixe a atualização antes de instalar.", "MISSING");
      return;
    }
    // Android 8+ sem a permissão de "instalar apps desta origem": abre a tela de ajuste
    // e a pessoa toca Instalar de novo em seguida.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getContext().getPackageManager().canRequestPackageInstalls()) {
      Intent ajuste =
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getContext().getPackageName()));
      ajuste.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(ajuste);
      call.reject("Permita instalar apps desta origem e toque em Instalar de novo.", "PERMISSION");
      return;
    }
    // The authority is the package name plus ".fileprovider"; getUriForFile throws if no provider
    // with that authority covers this cache file.
    Uri apkUri =
        FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".fileprovider", apk);
    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
    // The read grant lets the installer open the content URI; NEW_TASK allows the start from a
    // non-activity context.
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(install);
    // Resolves as soon as the installer screen is launched, not when installation finishes.
    call.resolve();
  }
}
