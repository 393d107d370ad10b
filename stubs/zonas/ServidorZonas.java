/*
 * Stand-in for the zones feed https://www.sample-host.example/android/datos_zonas.php, which can't
 * be had here: an HTTPS server on 127.0.0.1:443 that answers the POST of that path with the JSON
 * of a data file, stubs/zonas.json unless another is named, or 500 when the file can't be read.
 * It serves the certificate of res/raw/eventum365 with its key, from stubs/eventum365.p12.
 * Alone, from the project's root: java stubs/zonas/ServidorZonas.java [data file]
 */
package zonas;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorZonas {

    public static HttpsServer iniciar(Path datos) throws Exception {
        char[] clave = "eventum365".toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/eventum365.p12"))) {
            almacen.load(in, clave);
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, clave);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/android/datos_zonas.php", intercambio -> {
            byte[] cuerpo;
            int estado = 200;
            try {
                cuerpo = Files.readAllBytes(datos);
            } catch (IOException e) {
                estado = 500;
                cuerpo = e.toString().getBytes("UTF-8");
            }
            intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            intercambio.sendResponseHeaders(estado, cuerpo.length);
            try (OutputStream out = intercambio.getResponseBody()) {
                out.write(cuerpo);
            }
        });
        servidor.start();
        return servidor;
    }

    public static void main(String[] args) throws Exception {
        Path datos = Paths.get(args.length > 0 ? args[0] : "stubs/zonas.json");
        iniciar(datos);
        System.out.println("Zones feed on https://127.0.0.1:443/android/datos_zonas.php serving " + datos);
    }
}
