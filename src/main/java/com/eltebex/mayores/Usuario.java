package com.eltebex.mayores;

/**
 * Account record of the Usuarios collection. registrado stays false until the sign-up is stored.
 */
public class Usuario {
    public String email;
    public String accountID;
    public boolean registrado = false;

    public Usuario(){
    }

    public Usuario(String email, String accountID, boolean registrado){
        this.email = email;
        this.accountID = accountID;
        this.registrado = registrado;
    };

    public boolean getRegistrado(){
        return registrado;
    }
}
