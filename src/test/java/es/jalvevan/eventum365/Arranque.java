/*
 * Runs MainActivity once under Robolectric against the HTTPS zones feed from ServidorZonas serving
 * stubs/zonas.json. It waits for the feed's answer to reach the screen, then stops the server and
 * prints the spinner's entries, the selected entry, the button state and the last toast.
 * MainActivityTest reuses esperarFeed for the same wait.
 */
package es.jalvevan.eventum365;

import android.widget.Spinner;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zonas.ServidorZonas;

/**
 * Starts the app here: MainActivity under Robolectric, its host on this machine, against the zones
 * feed stand-in in stubs/, and prints what the screen shows. Run: mvn -B test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /** Idles the main looper until the feed's answer has enabled the button or shown a toast. */
    static void esperarFeed(MainActivity main) throws InterruptedException {
        // The loop ends when the button is enabled, when any toast has been shown, or after 20
        // seconds. On timeout it returns silently, so callers see the screen as it stood then.
        long fin = System.currentTimeMillis() + 20000;
        while (!main.findViewById(R.id.button).isEnabled() && ShadowToast.shownToastCount() == 0
                && System.currentTimeMillis() < fin) {
            // Robolectric's main looper runs queued tasks only when idled, so without this a
            // result posted to the main thread would never reach the views.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void arrancar() throws Exception {
        HttpsServer feed = ServidorZonas.iniciar(Paths.get("stubs/zonas.json"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperarFeed(main);
        // The server is stopped before printing, so port 443 is free again for later runs.
        feed.stop(0);

        Spinner zonas = main.findViewById(R.id.sp_zonas);
        for (int i = 0; i < zonas.getCount(); i++) {
            System.out.println("Zona " + i + ": " + zonas.getItemAtPosition(i));
        }
        System.out.println("Seleccionada: " + zonas.getSelectedItem());
        System.out.println("Botón activo: " + main.findViewById(R.id.button).isEnabled());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
