/*
 * Holds one message: sender email and name, recipient, latitude and longitude, fechaEnviado as a
 * long, the text and a read flag. The public no-argument constructor leaves every field at its
 * default, with leido false; the full constructor sets all eight fields, leido included.
 */
package com.eltebex.mayores;

public class Mensaje {
    public String emailUsuario;
    public String nombreUsuario;
    public String usuarioDestinatario;
    public double latitude;
    public double longitude;
    public long fechaEnviado;
    public String mensaje;
    public boolean leido = false;

    public Mensaje(){
    }

    public Mensaje (String emailUsuario, String nombreUsuario, String usuarioDestinatario,
                  double latitude, double longitude, long fechaEnviado, String mensaje, boolean leido){
        this.emailUsuario = emailUsuario;
        this.nombreUsuario = nombreUsuario;
        this.usuarioDestinatario = usuarioDestinatario;
        this.latitude = latitude;
        this.longitude = longitude;
        this.fechaEnviado = fechaEnviado;
        this.mensaje = mensaje;
        this.leido = leido;
    };
}
