/*
 * Plain data holder for one sound entry: a display name, a file path, selection and loading flags,
 * and an integer count, each read and written through getters and setters, except the path, which
 * can only be set by the constructor.
 */
package com.obdalor.overwatch.sounds.classes;

public class Cancion {

    private String name;
    private String ruta;
    private boolean Selecionada, Cargando;
    private int cantidad;

    /**
     * Cargando starts as false and cantidad starts at 0 until their setters are called.
     */
    public Cancion(String nombre, String ruta, boolean Selecionada){
        this.name = nombre;
        this.ruta = ruta;
        this.Selecionada = Selecionada;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelecionada() {
        return Selecionada;
    }

    public void setSelecionada(boolean selecionada) {
        Selecionada = selecionada;
    }

    public String getRuta() {
        return ruta;
    }

    public boolean isCargando() {
        return Cargando;
    }

    public void setCargando(boolean cargando) {
        Cargando = cargando;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }
}
