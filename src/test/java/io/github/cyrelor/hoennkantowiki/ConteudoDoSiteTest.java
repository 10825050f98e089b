/*
 * Tests ConteudoDoSite, which downloads a version of the site into files/conteudo, applies it and
 * waits for the page to confirm it, together with what MainActivity serves at each start. The
 * tests build state with MainActivityTest.instalar, read the plugin's estado (bloqueada, versao,
 * pendente, confirmada) and request pages through the activity's WebViewClient. They cover reuse
 * of unchanged files, rejection of bad preparar calls without touching the served version,
 * rollback when an applied version is not confirmed before the second start, and wiping the
 * content when the APK's version code changes.
 */
package io.github.cyrelor.hoennkantowiki;

import static io.github.cyrelor.hoennkantowiki.Pagina.codigo;
import static io.github.cyrelor.hoennkantowiki.MainActivityTest.instalar;
import static io.github.cyrelor.hoennkantowiki.MainActivityTest.pedir;
import static io.github.cyrelor.hoennkantowiki.MainActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConteudoDoSite as the page calls it through the bridge, and MainActivity's starts. */
@RunWith(RobolectricTestRunner.class)
public class ConteudoDoSiteTest {

  /**
   * Reads the plugin's estado answer and returns only its data object.
   */
  private static JSONObject estado(Pagina pagina) throws Exception {
    return pagina.chamar("ConteudoDoSite", "estado", "{}").getJSONObject("data");
  }

  @Test
  public void preparaAplicaEConfirmaReaproveitandoArquivosIguais() throws Exception {
    Pagina pagina = Pagina.abrir();
    instalar(pagina, "3.0", "<p>3.0</p>");
    // After aplicar without confirmar, 3.0 is active but confirmada stays false.
    assertEquals("{\"bloqueada\":\"\",\"versao\":\"3.0\",\"pendente\":\"\",\"confirmada\":false}", estado(pagina).toString());
    assertTrue(pagina.chamar("ConteudoDoSite", "confirmar", "{versao:'3.0'}").getBoolean("success"));

    // 3.1 changes index.html only, from the other site: css/app.css is copied, not fetched.
    String h1 = Pagina.publicar("site-reserva.example", "r/index.html", "<p>3.1</p>".getBytes(StandardCharsets.UTF_8));
    // The manifest points css/app.css at nao/existe.css, which does not exist on the server. The
    // call still succeeds with baixados 1 of 2 files, so the file must come from 3.0, where its
    // hash matches.
    String h2 = Pagina.publicar("site-reserva.example", "r/app.css", "p{}".getBytes(StandardCharsets.UTF_8));
    JSONObject r = pagina.chamar("ConteudoDoSite", "preparar", "{base:'https://site-reserva.example/', versao:'3.1',"
        + "arquivos:[{caminho:'index.html', origem:'r/index.html', sha256:'" + h1 + "'},"
        + "{caminho:'css/app.css', origem:'nao/existe.css', sha256:'" + h2 + "'}]}");
    assertEquals("{\"arquivos\":2,\"baixados\":1}", r.getJSONObject("data").toString());
    assertEquals("3.1", estado(pagina).getString("pendente"));
    // Preparing only stages 3.1 as pendente; 3.0 is served until aplicar.
    assertEquals("<p>3.0</p>", texto(pedir(pagina, "GET", "https://localhost/")));

    assertTrue(pagina.chamar("ConteudoDoSite", "aplicar", "{}").getBoolean("success"));
    assertEquals("<p>3.1</p>", texto(pedir(pagina, "GET", "https://localhost/index.html")));
    assertEquals("p{}", texto(pedir(pagina, "GET", "https://localhost/css/app.css")));
    File raiz = new File(pagina.atividade.getFilesDir(), "conteudo");
    // The 3.0 folder stays after aplicar until 3.1 is confirmed.
    assertTrue(new File(raiz, "versao-3.0").isDirectory());

    // Confirming a version other than the active one fails.
    assertFalse(pagina.chamar("ConteudoDoSite", "confirmar", "{versao:'3.0'}").getBoolean("success"));
    assertTrue(pagina.chamar("ConteudoDoSite", "confirmar", "{versao:'3.1'}").getBoolean("success"));
    assertEquals("{\"bloqueada\":\"\",\"versao\":\"3.1\",\"pendente\":\"\",\"confirmada\":true}", estado(pagina).toString());
    // Confirming 3.1 deletes the folder of the version it replaced.
    assertFalse(new File(raiz, "versao-3.0").exists());
  }

  @Test
  public void pedidosInvalidosNaoMudamAVersaoServida() throws Exception {
    Pagina pagina = Pagina.abrir();
    instalar(pagina, "4.0", "<p>4.0</p>");
    assertTrue(pagina.chamar("ConteudoDoSite", "confirmar", "{versao:'4.0'}").getBoolean("success"));
    String h = Pagina.publicar("site-principal.example", "4.1/index.html", "<p>4.1</p>".getBytes(StandardCharsets.UTF_8));
    String item = "{caminho:'index.html', origem:'4.1/index.html', sha256:'" + h + "'}";

    // A base outside the known sites is refused as PEDIDO; so are a three-part version (155) and a
    // request without arquivos (157).
    assertEquals("PEDIDO", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://outro.example/', versao:'4.1', arquivos:[" + item + "]}")));
    assertEquals("PEDIDO", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.1.2', arquivos:[" + item + "]}")));
    assertEquals("PEDIDO", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.1'}")));
    // A version that is not newer than the active 4.0 is refused as VERSAO.
    assertEquals("VERSAO", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.0', arquivos:[" + item + "]}")));
    // A hash that does not match the file, an empty caminho (163) and a missing caminho (165) each
    // fail as DOWNLOAD rather than PEDIDO.
    assertEquals("DOWNLOAD", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.1', arquivos:[" + item.replace(h, "0".repeat(64)) + "]}")));
    assertEquals("DOWNLOAD", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.1', arquivos:[{caminho:'', origem:'4.1/index.html', sha256:'" + h + "'}]}")));
    assertEquals("DOWNLOAD", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.1', arquivos:[{origem:'4.1/index.html', sha256:'" + h + "'}]}")));

    // A second call while one downloads is refused.
    String primeira = pagina.postar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.1', arquivos:[" + item + "]}");
    // The first preparar is still running, so this call is refused as OCUPADO.
    assertEquals("OCUPADO", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.2', arquivos:[" + item + "]}")));
    assertTrue(pagina.esperar(primeira).getBoolean("success"));
    // Once 4.1 is pending, 4.2 is refused as VERSAO.
    assertEquals("VERSAO", codigo(pagina.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'4.2', arquivos:[" + item + "]}")));

    // None of the refused calls changed the served version: 4.0 is still served and 4.1 is only
    // pending.
    assertEquals("<p>4.0</p>", texto(pedir(pagina, "GET", "https://localhost/")));
    assertEquals("{\"bloqueada\":\"\",\"versao\":\"4.0\",\"pendente\":\"4.1\",\"confirmada\":true}", estado(pagina).toString());
  }

  @Test
  public void semConfirmarOSegundoInicioVoltaAVersaoAnteriorEBloqueiaAFalha() throws Exception {
    Pagina pagina = Pagina.abrir();
    instalar(pagina, "5.0", "<p>5.0</p>");
    assertTrue(pagina.chamar("ConteudoDoSite", "confirmar", "{versao:'5.0'}").getBoolean("success"));
    // 5.1 is applied but never confirmed.
    instalar(pagina, "5.1", "<p>5.1</p>");

    // The first start after aplicar still serves 5.1.
    Pagina primeira = Pagina.abrir();
    assertEquals("<p>5.1</p>", texto(pedir(primeira, "GET", "https://localhost/")));
    Pagina segunda = Pagina.abrir();
    // The second start without a confirmation goes back to 5.0, records 5.1 as bloqueada and
    // deletes its folder.
    assertEquals("<p>5.0</p>", texto(pedir(segunda, "GET", "https://localhost/")));
    assertEquals("{\"bloqueada\":\"5.1\",\"versao\":\"5.0\",\"pendente\":\"\",\"confirmada\":true}", estado(segunda).toString());
    assertFalse(new File(segunda.atividade.getFilesDir(), "conteudo/versao-5.1").exists());
    String h = Pagina.publicar("site-principal.example", "5.1/index.html", "<p>5.1</p>".getBytes(StandardCharsets.UTF_8));
    // A blocked version cannot be prepared again.
    assertEquals("VERSAO", codigo(segunda.chamar("ConteudoDoSite", "preparar",
        "{base:'https://site-principal.example/', versao:'5.1', arquivos:[{caminho:'index.html', origem:'5.1/index.html', sha256:'" + h + "'}]}")));
  }

  @Test
  public void novoCodigoDoApkApagaOConteudo() throws Exception {
    Pagina pagina = Pagina.abrir();
    instalar(pagina, "6.0", "<p>6.0</p>");
    assertTrue(pagina.chamar("ConteudoDoSite", "confirmar", "{versao:'6.0'}").getBoolean("success"));
    // Raises the package's longVersionCode to 2, as installing a new APK does.
    shadowOf(pagina.atividade.getPackageManager())
        .getInternalMutablePackageInfo(pagina.atividade.getPackageName()).setLongVersionCode(2);

    Pagina nova = Pagina.abrir();
    assertEquals("", estado(nova).getString("versao"));
    assertFalse(new File(nova.atividade.getFilesDir(), "conteudo/versao-6.0").exists());
    // The next start has wiped the downloaded content, so this request is answered with null,
    // meaning the bundled app is not serving it either.
    assertNull(pedir(nova, "GET", "https://localhost/css/app.css"));
  }
}
