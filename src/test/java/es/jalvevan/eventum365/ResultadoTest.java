/*
 * Checks Resultado, the activity opened for a zone. abrir builds it from the same url and name
 * extras MainActivity sends, checks the title made from the name, and returns its WebView. The
 * tests then call the installed WebViewClient's callbacks by hand. One shows that the progress
 * dialog closes when the page finishes. The other shows that a TLS error proceeds only for the
 * certificate packaged as res/raw/eventum365.
 */
package es.jalvevan.eventum365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultadoTest {

    /**
     * This is the same address MainActivityTest expects in the Intent for Cádiz.
     */
    private static final String URL = "https://www.events-site.example/cadiz/";

    private WebView abrir() {
        // The Intent that Ir_Zona builds for a zone.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Resultado.class)
                .putExtra("url", URL).putExtra("name", "Cádiz");
        Resultado resultado = Robolectric.buildActivity(Resultado.class, intent).setup().get();
        assertEquals("Eventum365 - Cádiz", resultado.getTitle().toString());
        return resultado.findViewById(R.id.wv_resultado);
    }

    @Test
    public void cargaLaZonaYQuitaElDialogoAlTerminar() {
        WebView webView = abrir();
        // The dialog is shown during setup, before any page event, so it is the latest dialog at
        // this point.
        ProgressDialog dialogo = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("Cargando...", shadowOf(dialogo).getMessage().toString());
        // This shows the url extra is loaded exactly as given.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        // The end of the page load is signalled by calling the client directly, and that alone
        // must dismiss the dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void errorTlsPasaSoloConUnCertificadoIncluido() throws Exception {
        WebView webView = abrir();
        SslCertificate incluido = leer(webView.getResources().openRawResource(R.raw.eventum365));
        assertEquals("proceed", errorTls(webView, incluido));
        // A certificate read from the test resources, other than the packaged one, must be
        // refused.
        assertEquals("cancel", errorTls(webView, leer(getClass().getResourceAsStream("/otro.cer"))));
        // The same names and dates without the certificate's bytes.
        Bundle sinBytes = SslCertificate.saveState(incluido);
        // Without the encoded certificate, the restored SslCertificate keeps only issued-to,
        // issued-by and validity fields equal to the packaged one. Its rejection shows the check
        // compares the certificate itself, not those fields.
        sinBytes.remove("x509-certificate");
        assertEquals("cancel", errorTls(webView, SslCertificate.restoreState(sinBytes)));
    }

    private SslCertificate leer(InputStream certificado) throws Exception {
        return new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificado));
    }

    private String errorTls(WebView webView, SslCertificate cert) throws Exception {
        // The handler records which of proceed or cancel the client called, so an empty result
        // means it called neither.
        StringBuilder respuesta = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                respuesta.append("proceed");
            }

            @Override
            public void cancel() {
                respuesta.append("cancel");
            }
        };
        WebViewClient cliente = shadowOf(webView).getWebViewClient();
        // Every call passes the same error kind and URL, so only the certificate decides the
        // outcome.
        cliente.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, URL));
        return respuesta.toString();
    }
}
