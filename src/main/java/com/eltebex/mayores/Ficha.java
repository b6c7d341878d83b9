/*
 * Plain data holder for a user's profile: public fields only, with no behaviour. Its tokenID field
 * uses the same key that the messaging service writes into Fichas documents. The no-argument
 * constructor keeps the lists and maps created at declaration, which start empty, and leaves the
 * other reference fields null. The full constructor stores the given references directly and
 * resets tokenID, notificacionCuenta, refusedReason and viewsFicha.
 */
package com.eltebex.mayores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ficha {
    public String email;
    public String nombreUsuario;
    public String tokenID;
    public long fechaNacimiento;
    public int genero;
    public double latitud;
    public double longitud;
    public String ubicacion;
    public ArrayList<String> nombresImg;
    /**
     * Starts at 0; only the full constructor sets it to something else.
     */
    public int estadoFicha = 0;
    public boolean notificacionCuenta;
    public int refusedReason;
    public ArrayList<String> listaNotificados;
    public ArrayList<String> fichaContactada;
    public ArrayList<String> conversacionID;
    public ArrayList<String> pendingContactos;
    public ArrayList<String> contactosInvitados;
    public Object lastLoggedIn;
    public int viewsFicha;

    public boolean rangoSelect = false;
    /**
     * Capacity 2, but the list is empty until filled; the full constructor replaces it with the
     * caller's list.
     */
    public List<Integer> rangoEdad = new ArrayList<>(2);
    public ArrayList<String> likeIn = new ArrayList<>();
    public ArrayList<String> likeOut = new ArrayList<>();
    public ArrayList<String> listaNotificaciones = new ArrayList<>();
    public ArrayList<String> fichaIgnorada = new ArrayList<>();
    public Map<String, Integer> likesLeft = new HashMap<>();
    public Map<String, Integer> removeLikesLeft = new HashMap<>();


    /**
     * Package-private; reference fields without an initializer, such as nombresImg and
     * listaNotificados, stay null after this constructor.
     */
    Ficha(){
    }

    public Ficha(String email, String nombreUsuario, long fechaNacimiento, int genero, double latitud,
                   double longitud, String ubicacion, ArrayList<String> nombresImg, int estadoFicha, Map<String, Integer> likesLeft,
                 Map<String, Integer> removeLikesLeft, List<Integer> rangoEdad, ArrayList<String> listaNotificados,
                 ArrayList<String> fichaContactada, ArrayList<String> conversacionID,
                 ArrayList<String> pendingContactos, ArrayList<String> contactosInvitados, Object lastLoggedIn){
        this.email = email;
        this.nombreUsuario = nombreUsuario;
        // A new profile starts with an empty token; the messaging service later writes the real
        // value under the tokenID key.
        this.tokenID = "";
        this.fechaNacimiento = fechaNacimiento;
        this.genero = genero;
        this.latitud = latitud;
        this.longitud = longitud;
        this.ubicacion = ubicacion;
        this.nombresImg = nombresImg;
        this.estadoFicha = estadoFicha;
        this.notificacionCuenta = false;
        this.refusedReason = 0;
        // The given maps replace the empty ones created at declaration, while likeIn, likeOut,
        // listaNotificaciones and fichaIgnorada keep their empty lists because no argument sets
        // them.
        this.likesLeft = likesLeft;
        this.removeLikesLeft = removeLikesLeft;
        this.viewsFicha = 0;
        this.rangoEdad = rangoEdad;
        this.listaNotificados = listaNotificados;
        this.fichaContactada = fichaContactada;
        this.conversacionID = conversacionID;
        this.pendingContactos = pendingContactos;
        this.contactosInvitados = contactosInvitados;
        this.lastLoggedIn = lastLoggedIn;
    };

}
