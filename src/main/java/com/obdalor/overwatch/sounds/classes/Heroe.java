/*
 * Holds a hero's name and role label, both set once by the constructor and only read afterwards.
 */
package com.obdalor.overwatch.sounds.classes;

public class Heroe {
    private String Nombre;
    private String Especialidad;

    public Heroe(String Nombre, String Especialidad){
        this.Nombre = Nombre;
        this.Especialidad = Especialidad;
    }

    public String getNombre() {
        return Nombre;
    }

    public String getEspecialidad() {
        return Especialidad;
    }
}
