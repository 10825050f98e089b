/*
 * Tests the ApkUpdater plugin through the test bridge, with calls posted as the page posts them.
 * Each test publishes APK bytes on the local file server and asks the plugin to download them
 * against their SHA-256. The first test reads the progress events that reach a listener, checks
 * the permission path of install, and then checks the install intent and the content URI that
 * serves the downloaded bytes. The second test checks the error code for each bad or failing
 * request, that none of them leaves a file in cache/updates, and that a second download is refused
 * while one runs.
 */
package io.github.cyrelor.hoennkantowiki;

import static io.github.cyrelor.hoennkantowiki.Pagina.codigo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApkUpdater as the page calls it through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
  /**
   * The length, 3000000, is what the last progress event must report as both bytes and total.
   */
  private static final byte[] APK = new byte[3_000_000];

  static {
    // The test only compares the bytes read back with this array, so any fixed fill works.
    Arrays.fill(APK, (byte) 7);
  }

  /**
   * Posts the download without waiting and returns its callback id, so a caller can wait for it or
   * send another call while it runs.
   */
  private static String baixar(Pagina pagina) throws Exception {
    String sha = Pagina.publicar("downloads.example", "apk/app-2.apk", APK);
    return pagina.postar("ApkUpdater", "download", "{url:'https://downloads.example/apk/app-2.apk', sha256:'" + sha + "'}");
  }

  @Test
  public void baixaComProgressoEInstalaPeloFileProvider() throws Exception {
    Pagina pagina = Pagina.abrir();
    // Progress events carry this listener's callback id, which is how the loop below tells them
    // apart from other answers.
    String ouvinte = pagina.postar("ApkUpdater", "addListener", "{eventName:'progress'}");
    JSONObject r = pagina.esperar(baixar(pagina));
    File apk = new File(pagina.atividade.getCacheDir(), "updates/update.apk");
    assertEquals(apk.getAbsolutePath(), r.getJSONObject("data").getString("path"));
    JSONObject ultimo = null;
    // Keeps the last progress event that reached the page, which must be the one at 100 percent.
    for (JSONObject m : pagina.recebidas) if (m.getString("callbackId").equals(ouvinte)) ultimo = m.getJSONObject("data");
    assertEquals("{\"percent\":100,\"bytes\":3000000,\"total\":3000000}", ultimo.toString());

    // May not install packages yet: the settings screen for this package opens.
    assertEquals("PERMISSION", codigo(pagina.chamar("ApkUpdater", "install", "{}")));
    Intent ajuste = shadowOf(pagina.atividade).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.getAction());
    assertEquals("package:io.github.cyrelor.hoennkantowiki", ajuste.getDataString());

    shadowOf(pagina.atividade.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(pagina.chamar("ApkUpdater", "install", "{}").getBoolean("success"));
    Intent instalar = shadowOf(pagina.atividade).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, instalar.getAction());
    assertEquals("application/vnd.android.package-archive", instalar.getType());
    // The content URI path mirrors cache/updates/update.apk under the fileprovider authority.
    assertEquals("content://io.github.cyrelor.hoennkantowiki.fileprovider/updates/update.apk", instalar.getDataString());
    assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream entrada = pagina.atividade.getContentResolver().openInputStream(instalar.getData())) {
      assertArrayEquals(APK, entrada.readAllBytes());
    }
  }

  @Test
  public void recusaPedidosInvalidosEFalhasSemDeixarArquivo() throws Exception {
    Pagina pagina = Pagina.abrir();
    // No APK has been downloaded yet, so install answers MISSING.
    assertEquals("MISSING", codigo(pagina.chamar("ApkUpdater", "install", "{}")));
    String sha = Pagina.publicar("downloads.example", "apk/app-3.apk", new byte[] {1, 2, 3});
    assertEquals("URL", codigo(pagina.chamar("ApkUpdater", "download",
        "{url:'https://outro.example/apk/app-3.apk', sha256:'" + sha + "'}")));
    // A hash with its first character dropped is refused as SHA, while a well-formed hash that
    // does not match the file (76) fails as DOWNLOAD, the same code as a missing file (74).
    assertEquals("SHA", codigo(pagina.chamar("ApkUpdater", "download",
        "{url:'https://downloads.example/apk/app-3.apk', sha256:'" + sha.substring(1) + "'}")));
    assertEquals("DOWNLOAD", codigo(pagina.chamar("ApkUpdater", "download",
        "{url:'https://downloads.example/apk/nao-existe.apk', sha256:'" + sha + "'}")));
    assertEquals("DOWNLOAD", codigo(pagina.chamar("ApkUpdater", "download",
        "{url:'https://downloads.example/apk/app-3.apk', sha256:'" + sha.replace('a', 'b').replace('0', '1') + "'}")));
    File updates = new File(pagina.atividade.getCacheDir(), "updates");
    // None of the failed downloads above left a file behind.
    assertEquals(0, updates.list().length);

    String primeira = baixar(pagina);
    // The 3 MB download is still running, so this call is refused as OCUPADO.
    assertEquals("OCUPADO", codigo(pagina.chamar("ApkUpdater", "download",
        "{url:'https://downloads.example/apk/app-3.apk', sha256:'" + sha + "'}")));
    assertTrue(pagina.esperar(primeira).getBoolean("success"));
  }
}
