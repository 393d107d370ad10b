/*
 * Shows a zone's web page in a WebView, titled with the "name" extra and covered by a progress
 * dialog until a page finishes loading. Before loading, loadSSLCertificates parses the X.509
 * certificates bundled as raw resources into the certificates list. When the WebView reports a TLS
 * error, the server's certificate is accepted only if it matches one of those bundled certificates
 * in its string form and in every field of its saved state; otherwise the load is cancelled and
 * the error code is logged.
 */
package es.jalvevan.eventum365;

import android.app.ProgressDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class Resultado extends AppCompatActivity {

    /**
     * Raw resource ids of the bundled certificates compared against in onReceivedSslError.
     */
    private static final int[] CERTIFICATES = {R.raw.locoferton, R.raw.eventum365};
    private ArrayList<SslCertificate> certificates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // String concatenation turns a missing "name" extra into the text "null".
        setTitle("Eventum365 - " + getIntent().getStringExtra("name"));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultado);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setMessage("Cargando...");
        progressDialog.show();

        // Must run before loadUrl so the list is filled when the SSL callback is invoked.
        loadSSLCertificates();

        String url = getIntent().getStringExtra("url");

        WebView webView = findViewById(R.id.wv_resultado);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslCertificate cert = error.getCertificate();
                // saveState turns the certificate into a Bundle whose entries can be compared one
                // by one.
                Bundle bundleServer = SslCertificate.saveState(cert);

                // Solo se continúa si el certificado coincide con uno de los incluidos en la app
                for (SslCertificate certificate : certificates) {
                    // The string form is a first filter; the field-by-field Bundle check below
                    // must also pass.
                    if(TextUtils.equals(cert.toString(), certificate.toString())) {
                        Bundle bundleSaved = SslCertificate.saveState(certificate);
                        boolean differenceDetected = false;
                        // Only keys present in the bundled certificate's state are compared; extra
                        // keys on the server side are not checked.
                        for (String key : bundleSaved.keySet()) {
                            Object v1 = bundleServer.get (key);
                            Object v2 = bundleSaved.get (key);
                            // Arrays need Arrays.equals because equals on arrays compares
                            // references, not contents.
                            if (v1 instanceof byte[] && v2 instanceof byte[]) {
                                if (!Arrays.equals ((byte[]) v1, (byte[]) v2)) {
                                    differenceDetected = true;
                                    break;
                                }
                            } else if (v1 == null ? v2 != null : !v1.equals (v2)) {
                                differenceDetected = true;
                                break;
                            }
                        }
                        if (!differenceDetected) {
                            handler.proceed();
                            return;
                        }
                    }
                }

                // Reached when no bundled certificate matched, or the list is empty, so the
                // connection is refused.
                handler.cancel();
                Log.i("ErrorSSL: ", "SSL Error " + error.getPrimaryError());
            }
        });

        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setUseWideViewPort(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setDisplayZoomControls(false);
        websettings.setSupportZoom(true);
        websettings.setDefaultTextEncodingName("utf-8");
        websettings.setGeolocationEnabled(true);
        websettings.setLoadsImagesAutomatically(true);

        // The url extra comes from Zonas.getUrl in MainActivity.
        webView.loadUrl(url);
    }

    /**
     * Each resource is parsed on its own: a resource that fails or is not X.509 is logged by id
     * and skipped, and the rest are still loaded. If the X.509 factory itself cannot be created,
     * the list stays empty and every SSL error is cancelled.
     */
    private void loadSSLCertificates() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int id : CERTIFICATES) {
                InputStream caInput = getResources().openRawResource(id);
                BufferedInputStream bis = new BufferedInputStream (caInput);
                try {
                    Certificate ca = cf.generateCertificate(bis);
                    if (ca instanceof X509Certificate) {
                        X509Certificate x509Certificate = (X509Certificate) ca;
                        SslCertificate sslCertificate = new SslCertificate(x509Certificate);
                        certificates.add(sslCertificate);
                    } else {
                        Log.i("Cerfificado: ", String.valueOf(id));
                    }
                } catch (CertificateException e) {
                    Log.i("Cerfificado: ", String.valueOf(id));
                } finally {
                    try {
                        bis.close();
                        caInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

}
