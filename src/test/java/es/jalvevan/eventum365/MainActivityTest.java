package es.jalvevan.eventum365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zonas.ServidorZonas;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This field is set only by abrirConFeed. It stays null in tests that open no server, which is
     * why pararFeed checks it.
     */
    private HttpsServer feed;

    @After
    public void pararFeed() {
        if (feed != null) {
            feed.stop(0);
        }
    }

    /** Starts the stub feed on the data file, then MainActivity, and waits for the feed's answer. */
    private MainActivity abrirConFeed(Path datos) throws Exception {
        feed = ServidorZonas.iniciar(datos);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Arranque.esperarFeed(main);
        return main;
    }

    @Test
    public void sinRedAvisaYDejaElBotonApagado() {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the toast is already there right after setup, and no server is
        // started for this test.
        shadowOf(red).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("INTERNET NO DISPONIBLE", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void listaLasZonasDelFeedYSeleccionaLaGuardada() throws Exception {
        // The value is saved before the activity is built, so it is present when the activity
        // starts. SEVILLA in capitals still selects Sevilla at position 2, so the test expects the
        // saved name to match regardless of case.
        RuntimeEnvironment.getApplication().getSharedPreferences("ajustes", Context.MODE_PRIVATE)
                .edit().putString("seleccion", "SEVILLA").apply();

        MainActivity main = abrirConFeed(Paths.get("stubs/zonas.json"));
        Spinner zonas = main.findViewById(R.id.sp_zonas);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < zonas.getCount(); i++) {
            nombres.add(zonas.getItemAtPosition(i).toString());
        }
        // Position 0 is a prompt entry, followed by the feed's zones.
        assertEquals(Arrays.asList("Selecciona un Zona", "Cádiz", "Sevilla", "Málaga"), nombres);
        assertEquals(2, zonas.getSelectedItemPosition());
        assertTrue(main.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void elBotonPideUnaZonaYAbreResultadoConLaElegida() throws Exception {
        MainActivity main = abrirConFeed(Paths.get("stubs/zonas.json"));
        Spinner zonas = main.findViewById(R.id.sp_zonas);

        // While the prompt is still selected, a click only toasts and starts no activity.
        main.findViewById(R.id.button).performClick();
        assertEquals("Debes Seleccionar una Zona", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Position 1 is Cádiz. The Intent must carry that zone's url and name, and the name
        // replaces the saved selection under seleccion.
        zonas.setSelection(1);
        main.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Resultado.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.events-site.example/cadiz/", intent.getStringExtra("url"));
        assertEquals("Cádiz", intent.getStringExtra("name"));
        assertEquals("Cádiz", main.getSharedPreferences("ajustes", Context.MODE_PRIVATE).getString("seleccion", null));
    }

    @Test
    public void unFeedConErrorAvisa() throws Exception {
        // For a missing file the server answers 500 with the exception text, and the activity
        // reports it only with its generic message.
        MainActivity main = abrirConFeed(Paths.get("stubs/no-existe.json"));
        assertEquals("Listado de Zonas no Disponible", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void unJsonQueNoSeLeeMuestraLaExcepcionYDejaElBotonApagado() throws Exception {
        Path datos = Files.createTempFile("zonas", ".json");
        // This is valid JSON with cod but no nombre. Unlike the HTTP error case, the parse
        // exception's own text reaches the toast.
        Files.write(datos, "[{\"cod\": \"cadiz\"}]".getBytes("UTF-8"));

        MainActivity main = abrirConFeed(datos);
        assertEquals("org.json.JSONException: No value for nombre", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.button).isEnabled());
    }
}
