/*
 * Stand-in for the sites the app downloads from (https://site-principal.example/,
 * https://site-reserva.example/, https://downloads.example/apk/), which can't be had here: a static
 * HTTPS file server on 127.0.0.1:443 that answers GET /<path> for host <h> with the file
 * <pasta>/<h>/<path>, and 404 when there is none. The client JVM points the names at 127.0.0.1
 * with -Djdk.net.hosts.file=stubs/servidor/hosts and trusts the certificate in <keystore>.
 *
 * Run: java stubs/servidor/ServidorArquivos.java <pasta> <keystore.p12> <senha>
 */
package servidor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorArquivos {
  private ServidorArquivos() {}

  public static HttpsServer iniciar(Path pastaDada, Path keystore, String senha) throws Exception {
    Path pasta = pastaDada.toAbsolutePath().normalize();
    KeyStore chaves = KeyStore.getInstance("PKCS12");
    try (FileInputStream entrada = new FileInputStream(keystore.toFile())) {
      chaves.load(entrada, senha.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(chaves, senha.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    HttpsServer servidor =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
    servidor.createContext("/", troca -> {
      String host = String.valueOf(troca.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      Path site = pasta.resolve(host).normalize();
      Path arquivo = site.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
      boolean existe = "GET".equals(troca.getRequestMethod()) && arquivo.startsWith(site)
          && site.startsWith(pasta) && Files.isRegularFile(arquivo);
      troca.sendResponseHeaders(existe ? 200 : 404, existe ? Files.size(arquivo) : -1);
      if (existe) {
        try (OutputStream saida = troca.getResponseBody()) {
          Files.copy(arquivo, saida);
        }
      }
      troca.close();
    });
    servidor.setExecutor(Executors.newCachedThreadPool());
    servidor.start();
    return servidor;
  }

  public static void main(String[] args) throws Exception {
    iniciar(Path.of(args[0]), Path.of(args[1]), args[2]);
    System.out.println("Servindo " + args[0] + " em https://127.0.0.1:443/");
  }
}
