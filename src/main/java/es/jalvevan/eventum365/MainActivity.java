/*
 * Lets the user pick a zone from a list loaded over HTTP and opens that zone's page in Resultado.
 * onCreate checks for a network and, only when connected, creates the HTTP client and starts
 * recuperarZonas. The response goes to cargarZonas, which fills the spinner, restores the zone
 * saved in the "ajustes" preferences and only then enables the button. Ir_Zona saves the chosen
 * zone's name and starts Resultado with the zone's url and name.
 */
package es.jalvevan.eventum365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {

    private final int REQUEST_ACCESS_INTERNET = 0;

    private AsyncHttpClient cliente;
    private Button bt1;
    private Spinner spZonas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //Evitar que gire la pantalla
        setContentView(R.layout.activity_main);
        bt1 = findViewById(R.id.button);

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        // The button stays disabled until cargarZonas has set the spinner's adapter, which is the
        // only place it gets enabled, so a failed or missing download leaves it off.
        bt1.setEnabled(false);

        // getActiveNetworkInfo returns null when there is no active network, so both cases are
        // treated as offline.
        if(netInfo == null || !netInfo.isConnected()) {
            Toast.makeText(getApplicationContext(),"INTERNET NO DISPONIBLE",Toast.LENGTH_LONG).show();
            bt1.setEnabled(false);
        } else {
            // The client and spinner field are assigned only on this connected path.
            cliente = new AsyncHttpClient();
            spZonas = findViewById(R.id.sp_zonas);
            bt1.setEnabled(false);
            recuperarZonas();
        }
    }

    public void Ir_Zona(View view) {

        // The first item is the placeholder built in cargarZonas, so position 0 always holds a
        // Zonas.
        Zonas zona = (Zonas) spZonas.getSelectedItem();

        // This text must match the placeholder name set in cargarZonas; the check ignores case.
        if (zona.toString().equalsIgnoreCase("Selecciona un Zona")) {
            Toast.makeText(getApplicationContext(), "Debes Seleccionar una Zona", Toast.LENGTH_SHORT).show();
        } else {
            //Almacenar la última Zona seleccionada
            setAjustes(zona.toString());

            Intent intent = new Intent(this, Resultado.class);
            intent.putExtra("url", zona.getUrl());
            intent.putExtra("name", zona.getName());
            startActivity(intent);
        }
    }

    private void recuperarZonas() {
        cliente.post("https://www.sample-host.example/android/datos_zonas.php", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Only 200 is loaded; any other success code shows the same message as a failure.
                if (statusCode == 200) {
                    // Decodes with the platform default charset.
                    String datosZonas = new String(responseBody);
                    cargarZonas(datosZonas);
                } else {
                    Toast.makeText(getApplicationContext(),"Listado de Zonas no Disponible",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(),"Listado de Zonas no Disponible",Toast.LENGTH_LONG).show();
            }
        });
    }

    private void cargarZonas(String datosZonas) {
        ArrayList<Zonas> listaZonas = new ArrayList<Zonas>();
        // Placeholder at position 0 with code "/", which only exists so the list has a prompt
        // entry.
        Zonas informacion = new Zonas();

        informacion.setCod("/");
        informacion.setNombre("Selecciona un Zona");
        listaZonas.add(informacion);

        try {
            // Expects an array of objects, each with string fields "cod" and "nombre"; any parse
            // error jumps to the catch, so the adapter is not set and the button stays disabled.
            JSONArray listaJson = new JSONArray(datosZonas);
            for (int i=0; i<listaJson.length(); i++) {
                informacion = new Zonas();
                informacion.setCod(listaJson.getJSONObject(i).getString("cod"));
                informacion.setNombre(listaJson.getJSONObject(i).getString("nombre"));

                listaZonas.add(informacion);
            }
            ArrayAdapter<Zonas> adaptador = new ArrayAdapter<Zonas>(this, R.layout.spinner_item, listaZonas);
            spZonas.setAdapter(adaptador);

            //Recuperar la última Zona seleccionada
            SharedPreferences prefe = getSharedPreferences("ajustes", Context.MODE_PRIVATE);
            String seleccion = prefe.getString("seleccion", "");
            // Falls back to position 0, the placeholder, when no item name matches the stored one.
            int pos = obtenerPosicionZona(spZonas, seleccion);
            spZonas.setSelection(pos);

            bt1.setEnabled(true);

        } catch (Exception ex) {
            // Shows the exception text itself to the user.
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    private void setAjustes(String reg) {
        SharedPreferences prefe = getSharedPreferences("ajustes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefe.edit();
        editor.putString("seleccion", reg);
        // apply writes the preference in the background without blocking.
        editor.apply();
    }

    /**
     * Scans every item and compares toString case-insensitively; on duplicate names the last match
     * wins. Example: items "Selecciona un Zona", "Norte", "Sur" with seleccion "sur" gives 2; no
     * match gives 0.
     */
    public static int obtenerPosicionZona(Spinner spinner, String seleccion) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(seleccion)) {
                index = i;
            }
        }
        return index;
    }
}
