/*
 * Keeps a downloaded copy of the web content in the app's data folder and serves it to the WebView
 * in place of the normal load. preparar builds each version in a scratch folder on a background
 * thread, checks every file against its SHA-256, renames the folder to a per-version folder and
 * records it as pending. trocar then makes that version current but unconfirmed, and the page must
 * call confirmar before enough restarts pass, or iniciar rolls back to the previous version and
 * blocks the failed one. State lives in shared preferences keys plus the static ativa folder,
 * which responder reads on each request. iniciar, trocar and confirmar run under the class lock,
 * and preparar takes the same lock to check and set baixando.
 */
package io.github.cyrelor.hoennkantowiki;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Conteúdo do site baixado em segundo plano e servido ao WebView direto da pasta de dados do
 * aplicativo.
 */
@CapacitorPlugin(name = "ConteudoDoSite")
public class ConteudoPlugin extends Plugin {

    /**
     * Preferences file holding the keys apk, atual, anterior, pendente, confirmada, tentativas and
     * bloqueada that the methods below read and write.
     */
    private static final String PREFS = "conteudo-do-site";

    /** Sites aceitos como origem das atualizações. */
    private static final String[] SITES = {
        "https://site-principal.example/",
        "https://site-reserva.example/",
    };

    /** Caminhos aceitos como arquivos gerados pelo site, sem caracteres que mudem de pasta. */
    private static final Pattern CAMINHO = Pattern.compile("^[\\w][\\w\\p{L}./-]*$");

    /**
     * Accepts exactly 64 lowercase hex digits, the form hex produces for a 32-byte digest, so an
     * uppercase hash in the list is rejected.
     */
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");

    /** Tentativas da mesma versão antes de voltar à anterior. */
    private static final int MAX_TENTATIVAS = 2;

    /**
     * Holds every versao-* folder and the scratch folder baixando; iniciar deletes it whole when
     * the APK changes.
     */
    private static File raiz(Context ctx) {
        return new File(ctx.getFilesDir(), "conteudo");
    }

    /** Pasta da versão servida ao WebView; nula quando não há versão baixada. */
    private static volatile File ativa;

    /** Evita duas transferências simultâneas. */
    private static boolean baixando;

    /** Escolhe a versão ativa e aplica a versão pendente. */
    public static synchronized void iniciar(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File raiz = raiz(ctx);
        iniciar(prefs, raiz, versaoDoApk(ctx));
    }

    /** Núcleo sem contexto Android. */
    static synchronized void iniciar(SharedPreferences prefs, File raiz, long apk) {
        // APK diferente apaga todo o conteúdo baixado.
        if (prefs.getLong("apk", -1) != apk) {
            // Content built under another APK code is dropped: the tree is deleted, all keys are
            // cleared, then the new code is stored. The default -1 never equals a real code, so
            // the first run also takes this path.
            apagar(raiz);
            prefs.edit().clear().putLong("apk", apk).apply();
        }

        String atual = prefs.getString("atual", "");
        // pasta gives null both for an empty version and for a version whose folder is gone, so
        // ativa is null whenever nothing usable is current.
        ativa = pasta(raiz, atual);
        // A current version is on trial while its folder is missing or the page has not confirmed
        // it; each start on trial counts one attempt.
        if (!atual.isEmpty() && (ativa == null || !prefs.getBoolean("confirmada", false))) {
            int tentativas = prefs.getInt("tentativas", 0) + 1;
            // With MAX_TENTATIVAS at 2, a version made current by trocar survives the next start
            // (count 1) and is rolled back on the one after (count 2) unless confirmar ran in
            // between; a missing folder rolls back at once.
            if (ativa == null || tentativas >= MAX_TENTATIVAS) {
                String anterior = prefs.getString("anterior", "");
                File recuperada = pasta(raiz, anterior);
                // The failed version is stored as bloqueada so preparar refuses it later, and
                // anterior becomes current only if its folder still exists; otherwise atual
                // becomes empty and nothing is served from here. commit is synchronous, so the
                // rollback is saved before anything is deleted.
                if (prefs.edit()
                    .putString("bloqueada", atual)
                    .putString("atual", recuperada == null ? "" : anterior)
                    .remove("anterior")
                    .putBoolean("confirmada", true)
                    .putInt("tentativas", 0)
                    .commit()
                ) {
                    // Deletion happens only when the rollback was saved; if the commit fails, the
                    // stored counter is unchanged and the next start reaches the same decision.
                    // apagar ignores a null folder.
                    apagar(ativa);
                }
                ativa = recuperada;
            } else {
                // Below the limit only the counter is saved, and the unconfirmed version keeps
                // being served.
                prefs.edit().putInt("tentativas", tentativas).commit();
            }
        }

        // While a download thread runs, its scratch folder must survive and a pending swap waits
        // for a later call; otherwise any leftover scratch folder is removed and a pending version
        // is applied.
        if (!baixando) {
            apagar(new File(raiz, "baixando"));
            if (!prefs.getString("pendente", "").isEmpty()) trocar(prefs, raiz);
        }
    }

    private static File pasta(File raiz, String versao) {
        // Example: version 3.1 maps to raiz/versao-3.1 and is returned only if that path is an
        // existing directory.
        if (versao.isEmpty()) return null;
        File pasta = new File(raiz, "versao-" + versao);
        return pasta.isDirectory() ? pasta : null;
    }

    private static synchronized boolean trocar(SharedPreferences prefs, File raiz) {
        String pendente = prefs.getString("pendente", "");
        File nova = pasta(raiz, pendente);
        // A pending entry whose folder vanished is dropped so it is not tried again.
        if (nova == null) {
            prefs.edit().remove("pendente").commit();
            return false;
        }

        String atual = prefs.getString("atual", "");
        if (!atual.isEmpty() && !prefs.getBoolean("confirmada", false)) {
            // Versão ainda sem confirmação fica preservada como base da recuperação.
            return false;
        }

        // Se a gravação falhar, tenta restaurar o estado anterior.
        if (!prefs.edit()
            .putString("anterior", atual)
            .putString("atual", pendente)
            .remove("pendente")
            .putBoolean("confirmada", false)
            .putInt("tentativas", 0)
            .commit()
        ) {
            // Writes back the values the failed commit would have replaced, keeping the pending
            // version for another try; the result of this second commit is not checked.
            prefs.edit().putString("atual", atual).putString("pendente", pendente).remove("anterior")
                .putBoolean("confirmada", true).commit();
            return false;
        }
        // ativa changes at once, so responder serves the new folder from the next request without
        // a restart.
        ativa = nova;
        return true;
    }

    public static boolean temAtualizacao() {
        return ativa != null;
    }

    /** Devolve só arquivos da pasta do plugin ao WebView. O resto segue o caminho normal. */
    public static WebResourceResponse responder(WebResourceRequest pedido, String host) {
        File pasta = ativa;
        // Returning null lets the WebView load the request normally: with no active version, for
        // methods other than GET, other hosts, rejected paths and missing files.
        if (pasta == null || !"GET".equalsIgnoreCase(pedido.getMethod())) return null;
        Uri url = pedido.getUrl();
        if (url == null || !host.equalsIgnoreCase(url.getHost())) return null;

        String path = url.getPath();
        // Leading slashes are stripped so the path is relative to the version folder; the root
        // path maps to index.html.
        String caminho = path == null ? "" : path.replaceFirst("^/+", "");
        if (caminho.isEmpty()) caminho = "index.html";
        // CAMINHO requires a word character first, which rules out a leading dot or slash, and the
        // '..' check blocks leaving the folder. Example: 'css/app.css' passes, while '../x' and
        // '.env' fail.
        if (!CAMINHO.matcher(caminho).matches() || caminho.contains("..")) return null;

        File arquivo = new File(pasta, caminho);
        if (!arquivo.isFile()) return null;
        try {
            // Pede ao WebView que revalide os arquivos servidos.
            Map<String, String> cabecalhos = new HashMap<>();
            cabecalhos.put("Cache-Control", "no-cache");
            String tipo = tipoDoArquivo(caminho);
            // Only text types get a UTF-8 charset; web manifests count because their type ends in
            // json. Image and font types pass null.
            String codificacao = tipo.startsWith("text/") || tipo.endsWith("json") || tipo.endsWith("javascript")
                ? "utf-8" : null;
            // An error opening the file is caught and returns null, so the request falls back to
            // the normal load.
            return new WebResourceResponse(tipo, codificacao, 200, "OK", cabecalhos, new FileInputStream(arquivo));
        } catch (Exception ex) {
            return null;
        }
    }

    private static String tipoDoArquivo(String caminho) {
        // Matching uses the lower-cased name, so 'img/Logo.PNG' gives image/png; unknown
        // extensions get application/octet-stream.
        String nome = caminho.toLowerCase();
        if (nome.endsWith(".html")) return "text/html";
        if (nome.endsWith(".js") || nome.endsWith(".mjs")) return "text/javascript";
        if (nome.endsWith(".css")) return "text/css";
        if (nome.endsWith(".json") || nome.endsWith(".webmanifest")) return "application/json";
        if (nome.endsWith(".webp")) return "image/webp";
        if (nome.endsWith(".png")) return "image/png";
        if (nome.endsWith(".jpg") || nome.endsWith(".jpeg")) return "image/jpeg";
        if (nome.endsWith(".gif")) return "image/gif";
        if (nome.endsWith(".svg")) return "image/svg+xml";
        if (nome.endsWith(".ico")) return "image/x-icon";
        if (nome.endsWith(".woff2")) return "font/woff2";
        if (nome.endsWith(".woff")) return "font/woff";
        if (nome.endsWith(".ttf")) return "font/ttf";
        if (nome.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    @PluginMethod
    public void estado(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject r = new JSObject();
        // Reports the stored keys only, not ativa or tentativas; versao is the atual key and is
        // empty when no downloaded version is current.
        r.put("bloqueada", prefs.getString("bloqueada", ""));
        r.put("versao", prefs.getString("atual", ""));
        r.put("pendente", prefs.getString("pendente", ""));
        r.put("confirmada", prefs.getBoolean("confirmada", false));
        call.resolve(r);
    }

    /** Marca a versão atual como confirmada pela página. */
    @PluginMethod
    public void confirmar(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String atual = prefs.getString("atual", "");
        String informada = call.getString("versao");
        // The page must pass the version it is running. When atual is empty, any value, including
        // none, is accepted.
        if (!atual.isEmpty() && !atual.equals(informada)) {
            call.reject("A versão aberta não corresponde à atualização.");
            return;
        }

        if (!confirmar(prefs, raiz(getContext()))) {
            call.reject("Falha ao confirmar a atualização.");
            return;
        }
        call.resolve();
    }

    static synchronized boolean confirmar(SharedPreferences prefs, File raiz) {
        String versaoAnterior = prefs.getString("anterior", "");
        File anterior = pasta(raiz, versaoAnterior);
        // Ends the trial: the counter is reset and anterior is removed, so iniciar no longer has a
        // version to roll back to.
        if (!prefs.edit()
            .putBoolean("confirmada", true)
            .putInt("tentativas", 0)
            .remove("anterior")
            .commit()
        ) {
            // If the commit fails, the trial state is written back so the previous version stays
            // available for rollback.
            prefs.edit().putBoolean("confirmada", false).putString("anterior", versaoAnterior).commit();
            return false;
        }
        // The previous folder is deleted only after the new state is saved, and never while it is
        // the folder being served.
        if (anterior != null && !anterior.equals(ativa)) apagar(anterior);
        return true;
    }

    @PluginMethod
    public void aplicar(PluginCall call) {
        // trocar returns false when there is no pending folder or the current version is still
        // unconfirmed.
        if (!trocar(getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE), raiz(getContext()))) {
            call.reject("Não foi possível ativar a atualização.");
            return;
        }
        call.resolve();
    }

    /**
     * Baixa cada arquivo da lista em uma pasta temporária, conferindo um por um. Se algo falhar
     * antes da versão nova ser registrada, a versão antiga continua sendo usada. Os arquivos que
     * já existiam e têm o mesmo SHA-256 são copiados em vez de baixados de novo.
     */
    @PluginMethod
    public void preparar(PluginCall call) {
        String base = call.getString("base", "");
        String versao = call.getString("versao", "");
        JSArray arquivos = call.getArray("arquivos");
        boolean siteValido = false;
        // base must equal one entry of SITES exactly, including the trailing slash, because file
        // URLs are built as base + origem.
        for (String site : SITES) siteValido |= site.equals(base);
        // versao must be two dot-separated numbers: '12.3' passes, while '12' and '1.2.3' are
        // rejected.
        if (!siteValido || versao == null || !versao.matches("^\\d+\\.\\d+$") || arquivos == null) {
            call.reject("Pedido de atualização inválido.", "PEDIDO");
            return;
        }

        // Checking and setting baixando under the class lock shared with iniciar means a second
        // call gets OCUPADO, and iniciar leaves the scratch folder alone.
        synchronized (ConteudoPlugin.class) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (baixando) {
                call.reject("Já há uma atualização sendo baixada.", "OCUPADO");
                return;
            }
            // Refuses while a version waits for trocar, while the current one is unconfirmed, and
            // for the blocked or already current version.
            if (
                !prefs.getString("pendente", "").isEmpty() ||
                (ativa != null && !prefs.getBoolean("confirmada", false)) ||
                versao.equals(prefs.getString("bloqueada", "")) ||
                versao.equals(prefs.getString("atual", ""))
            ) {
                call.reject("Versão indisponível ou aguardando confirmação.", "VERSAO");
                return;
            }
            baixando = true;
        }
        Context ctx = getContext();
        new Thread(() -> {
            File raiz = raiz(ctx);
            File destino = new File(raiz, "baixando");
            int baixados = 0;
            try {
                apagar(destino);
                if (!destino.mkdirs()) throw new Exception("Sem espaço para a atualização.");
                // Snapshot of the served folder at the start; unchanged files are copied from it
                // even if ativa moves during the download.
                File atual = ativa;
                for (int i = 0; i < arquivos.length(); i++) {
                    JSONObject item = arquivos.getJSONObject(i);
                    String caminho = item.getString("caminho");
                    String origem = item.getString("origem");
                    String sha = item.getString("sha256");
                    // The local and server paths get the same checks as responder. A missing field
                    // makes getString throw, which also ends in the DOWNLOAD rejection.
                    if (
                        !CAMINHO.matcher(caminho).matches() || caminho.contains("..") ||
                        !CAMINHO.matcher(origem).matches() || origem.contains("..") ||
                        !SHA.matcher(sha).matches()
                    ) throw new Exception("Caminho inválido: " + caminho);

                    File alvo = new File(destino, caminho);
                    File pai = alvo.getParentFile();
                    if (pai != null && !pai.isDirectory() && !pai.mkdirs()) throw new Exception("Sem espaço para a atualização.");
                    // Reaproveita o arquivo da versão ativa quando o SHA-256 confere.
                    File antigo = atual == null ? null : new File(atual, caminho);
                    // shaDoArquivo returns an empty string on error, which never equals a
                    // validated hash, so an unreadable old file is downloaded again.
                    if (antigo != null && antigo.isFile() && sha.equals(shaDoArquivo(antigo))) {
                        copiar(antigo, alvo);
                    } else {
                        baixar(base + origem, alvo, sha);
                        // Only network fetches are counted, so the result tells how many of the
                        // listed files came from the server.
                        baixados++;
                    }
                }

                File pendente = new File(raiz, "versao-" + versao);
                // A leftover folder with the same name is removed first; renameTo moves the whole
                // checked tree under its version name in one call.
                apagar(pendente);
                if (!destino.renameTo(pendente)) throw new Exception("Não foi possível guardar a atualização.");
                // Only registered as pendente; it becomes current through trocar, from aplicar or
                // the next iniciar.
                if (!ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pendente", versao).commit()) {
                    throw new Exception("Falha ao registrar a atualização.");
                }
                JSObject r = new JSObject();
                r.put("arquivos", arquivos.length());
                r.put("baixados", baixados);
                call.resolve(r);
            } catch (Exception ex) {
                // Any failure removes the scratch folder and rejects with the exception message;
                // the served version is not changed.
                apagar(destino);
                call.reject(ex.getMessage() == null ? "Falha ao baixar a atualização." : ex.getMessage(), "DOWNLOAD");
            } finally {
                // Cleared in every outcome, under the lock, so later preparar and iniciar calls
                // see the download as finished.
                synchronized (ConteudoPlugin.class) { baixando = false; }
            }
        }).start();
    }

    private static void baixar(String url, File alvo, String sha) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        // Data goes to a .part file first, so the target name only ever holds a file whose hash
        // matched.
        File parcial = new File(alvo.getPath() + ".part");
        try {
            conexao.setConnectTimeout(20000);
            conexao.setReadTimeout(30000);
            // Redirects are not followed, so a redirect answer is not 200 and fails the file.
            conexao.setInstanceFollowRedirects(false);
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception(url + ": " + conexao.getResponseCode());
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream entrada = conexao.getInputStream(); OutputStream saida = new FileOutputStream(parcial)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = entrada.read(buffer)) > 0) {
                    saida.write(buffer, 0, n);
                    // The digest covers exactly the bytes written, so the file does not need a
                    // second read.
                    digest.update(buffer, 0, n);
                }
            }
            if (!sha.equals(hex(digest.digest()))) throw new Exception("Arquivo não confere (SHA-256): " + url);
            if (!parcial.renameTo(alvo)) throw new Exception("Não foi possível salvar " + url);
        } finally {
            // Removes the partial file after any failure; after a successful rename the .part path
            // no longer exists and the delete does nothing.
            parcial.delete();
            conexao.disconnect();
        }
    }

    private static String shaDoArquivo(File arquivo) {
        try (InputStream entrada = new FileInputStream(arquivo)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = entrada.read(buffer)) > 0) digest.update(buffer, 0, n);
            return hex(digest.digest());
        } catch (Exception ex) {
            return "";
        }
    }

    private static void copiar(File de, File para) throws Exception {
        // Overwrites para if it exists; no hash is computed here because the caller checked the
        // source just before.
        try (InputStream entrada = new FileInputStream(de); OutputStream saida = new FileOutputStream(para)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = entrada.read(buffer)) > 0) saida.write(buffer, 0, n);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Two lowercase digits per byte, with negative bytes formatted as unsigned values, so a
        // 32-byte digest gives the 64 characters that SHA expects.
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void apagar(File arquivo) {
        if (arquivo == null || !arquivo.exists()) return;
        File[] filhos = arquivo.listFiles();
        // Children go first because File.delete cannot remove a non-empty directory; failed
        // deletes are ignored.
        if (filhos != null) for (File f : filhos) apagar(f);
        arquivo.delete();
    }

    /** Código de versão do APK instalado. */
    private static long versaoDoApk(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from API 28, and older devices use the int versionCode.
            // Any lookup error returns 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }
}
