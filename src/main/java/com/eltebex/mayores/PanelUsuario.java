/*
 * Shows the user's personal panel: notices, ranking figures, and entries to edit the profile,
 * delete the account, read the how-to and request the current location. The account email, name
 * and id arrive as intent extras and are passed on unchanged to Perfil and back to Buscar_v2.
 * Loading data and showing dialogs are handed to methods of a Buscar_v2 object, which receives
 * this activity's views, activity and context as arguments. Closing the panel or pressing back
 * finishes it and opens Buscar_v2 again.
 */
package com.eltebex.mayores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PanelUsuario extends Activity {

    String emailAccount, nombreAccount, accountID;
    Context mContext;
    Activity activity;
    TextView tvAvisos, tvHowTo, tvModificarPerfil, tvEliminarCuenta, tvCurPosTexto, tvLastPosTexto, tvViewsTexto, tvNoUbication;

    Buscar_v2 buscar_v2;
    Button btnNoUbication;
    LinearLayout llAvisos, llRanking;
    ScheduledExecutorService schedule;

    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes the activity; the explicit finish comes after it,
        // and then a fresh Buscar_v2 starts with the same account extras.
        super.onBackPressed();
        activity.finish();

        Intent panelPrincipal = new Intent(this, Buscar_v2.class);
        panelPrincipal.putExtra("emailAccount", emailAccount);
        panelPrincipal.putExtra("nombreAccount", nombreAccount);
        panelPrincipal.putExtra("accountID", accountID);
        startActivity(panelPrincipal);
    }

    /**
     * Panel de usuario con información de opciones personales y de Buscar a Personas
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panelusuario);

        //Datos de la cuenta
        emailAccount = getIntent().getStringExtra("emailAccount");
        // Each extra is null if the starting intent did not carry it; the values are passed along
        // as received.
        accountID = getIntent().getStringExtra("accountID");
        nombreAccount = getIntent().getStringExtra("nombreAccount");

        mContext = this;
        activity = (Activity) mContext;

        llAvisos = findViewById(R.id.llAvisos);
        llRanking = findViewById(R.id.llRanking);
        tvAvisos = findViewById(R.id.tvAvisos);
        tvHowTo = findViewById(R.id.tvHowTo);
        tvModificarPerfil = findViewById(R.id.tvModificarPerfil);
        tvEliminarCuenta = findViewById(R.id.tvEliminarCuenta);
        btnNoUbication = findViewById(R.id.btnNoUbication);
        tvNoUbication = findViewById(R.id.tvNoUbication);

        tvCurPosTexto = findViewById(R.id.tvCurPosTexto);
        tvLastPosTexto = findViewById(R.id.tvLastPosTexto);
        tvViewsTexto = findViewById(R.id.tvViewsTexto);

        final Button btnClose = findViewById(R.id.btnClose);

        llRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the ranking row only shows an explanation in a toast; it opens nothing.
                Toast.makeText(mContext, getResources().getString(R.string.tvPosTexto), Toast.LENGTH_LONG).show();
            }
        });

        schedule = Executors.newSingleThreadScheduledExecutor();
        tvModificarPerfil.setText(getResources().getString(R.string.tvModificarPerfil));
        tvEliminarCuenta.setText(getResources().getString(R.string.tvEliminarTitle));
        tvHowTo.setText(getResources().getString(R.string.tvHowToTitle));
        btnClose.setText(getResources().getString(R.string.btnClose));

        // Created with new rather than started, so it has no window of its own; each call below
        // receives this activity, its context and its views to work with.
        buscar_v2 = new Buscar_v2();
        buscar_v2.checkNotices(tvAvisos, activity, mContext, emailAccount);
        // Passed in this order: current position, last position, then views.
        TextView[] textViews = { tvCurPosTexto, tvLastPosTexto, tvViewsTexto };
        buscar_v2.checkStats(emailAccount, textViews);

        tvEliminarCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each dialog is built on tap, using this activity and the account email.
                buscar_v2.dialogEliminarCuenta(activity, mContext, emailAccount);
            }
        });

        tvHowTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscar_v2.dialogHowTo(activity, mContext);
            }
        });

        btnNoUbication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location is requested only when the button is tapped, and the button itself is
                // passed along with the activity and email.
                buscar_v2.getCurrentLocation(activity, btnNoUbication, emailAccount);
            }
        });

        tvModificarPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perfil gets the same three extras; this panel is not finished here, so it stays
                // underneath, unlike with the close button.
                Intent modificarPerfil = new Intent(activity, Perfil.class);
                modificarPerfil.putExtra("emailAccount", emailAccount);
                modificarPerfil.putExtra("nombreAccount", nombreAccount);
                modificarPerfil.putExtra("accountID", accountID);

                startActivity(modificarPerfil);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // finish() only schedules the close, so the startActivity call below still
                    // runs from this instance.
                    activity.finish();

                    Intent panelPrincipal = new Intent(activity, Buscar_v2.class);
                    panelPrincipal.putExtra("emailAccount", emailAccount);
                    panelPrincipal.putExtra("nombreAccount", nombreAccount);
                    panelPrincipal.putExtra("accountID", accountID);
                    startActivity(panelPrincipal);
                }
        });
    }
}
