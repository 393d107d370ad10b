/*
 * Holds one zone's code and display name; the name is the spinner label through toString, and the
 * code is placed into the events URL path.
 */
package es.jalvevan.eventum365;

public class Zonas {
    private String cod;
    private String nombre;

    public Zonas() {
    }

    public Zonas(String nombre, String cod) {
        this.cod = cod;
        this.nombre = nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public String getUrl() {
        return "https://www.events-site.example/"+cod+"/";
    }

    public String getName() {
        return nombre;
    }

    @Override
    public String toString() {
        return  nombre;
    }


}
