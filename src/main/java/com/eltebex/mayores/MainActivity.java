/*
 * Drives first launch and Google sign-in. onCreate shows the data notice until it has been
 * accepted, starts the consent check and asks for location, phone-state and storage permissions;
 * only when all three are granted does it build the Google sign-in client and wire the sign-in
 * button. The button launches Google's sign-in screen, whose result returns through
 * onActivityResult and is exchanged for a Firebase credential. After Firebase sign-in, the
 * Usuarios document for the email picks the next screen: Signup_v2 when it is missing or not
 * registered, Buscar_v2 otherwise. Email, display name and account id travel to either screen as
 * intent extras.
 */
package com.eltebex.mayores;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Actividad principal de la APP: muestra el botón para iniciar sesión con el servicio de Google
 * y, tras iniciar sesión, abre Buscar_v2 o el alta de usuario
 */
public class MainActivity extends Activity {
    /**
     * Request code that tags the launch in signIn so onActivityResult can recognise its result;
     * results with any other code are ignored there.
     */
    int RC_SIGN_IN = 999;
    /**
     * Static, so one FirebaseAuth reference is shared by every MainActivity instance; it is
     * assigned only in the branch of onCreate where all permissions are granted, the same branch
     * that wires the sign-in button.
     */
    static FirebaseAuth mAuth;
    Context mContext;
    GoogleSignInClient mGoogleSignInClient;
    TextView msgLogin;
    /**
     * Filled by firebaseAuthWithGoogle: accountID comes from the Google account, email and name
     * from the Firebase user; both Firestore methods key their documents by emailAccount.
     */
    String emailAccount, nombreAccount, accountID;
    FirebaseFirestore db;
    Activity activity;

    /**
     * Last value set by comprobarExiste's lookup; false when no Usuarios document exists.
     */
    boolean estadoRegistrado;
    static final String COLECCION = "Fichas";
    static final int PERMISSIONSALL = 550;
    FusedLocationProviderClient mFusedLocationClient;
    final String NOTIFICATION_CHANNEL_ID = "1";
    SharedPreferences preferences;
    /**
     * Handed to dialogEU, which stores the "leido" flag that onCreate reads back from these
     * preferences.
     */
    SharedPreferences.Editor editor;

    private ConsentForm consentForm;
    private ConsentInformation consentInformation;

    /**
     * En el uso de nuevo (no responder consentimiento) de la APP,
     * Gestiona mostrar el formulario para aceptar consentimiento.
     */
    private void checkConsent(){
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();
        // Kept in a field because the success listener and loadForm read the consent state after
        // this method has returned.
        consentInformation= UserMessagingPlatform.getConsentInformation(mContext);
        consentInformation.requestConsentInfoUpdate(activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            // A form is loaded only when the platform reports one is available;
                            // loadForm then decides whether to show it.
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    // The failure listener is empty, so the activity carries on with no consent
                    // form.
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                    }
                });
    }

    //Consulta si el usuario ya está registrado en Base de Datos
    private boolean comprobarExiste(final RegistradoCallback myCallback){
        // The lookup is asynchronous: the decision reaches the caller only through myCallback,
        // after the Usuarios document keyed by emailAccount has been read.
        db = FirebaseFirestore.getInstance();
            db.collection("Usuarios").document(emailAccount).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    // toObject gives null for a document that does not exist, which counts as not
                    // registered; otherwise the stored value from getRegistrado decides.
                    Usuario campos = documentSnapshot.toObject(Usuario.class);
                    if(campos == null)
                        estadoRegistrado = false;
                    else estadoRegistrado = campos.getRegistrado();

                    // On failure the callback never runs, so neither Signup_v2 nor Buscar_v2 is
                    // opened; msgLogin shows the error instead.
                    myCallback.onCallback(estadoRegistrado);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception e) {
                    // The exception text replaces the welcome message that firebaseAuthWithGoogle
                    // put in msgLogin.
                    msgLogin.setText(String.format(getResources().getString(R.string.loginErrorMsg), e));
                }
            });

        // Returns the field as it stands when the method exits, which is the value left by an
        // earlier lookup or false; the only caller uses the callback instead of this value.
        return estadoRegistrado;
    }

    /**
     * Muestra el diálogo al usuario que acepta el consentimiento
     */
    public static void dialogEU(Activity activity, Context contextDialog, SharedPreferences.Editor editor){

        // Being static, it takes the activity for its inflater, a context for the builder and the
        // editor that records acceptance.
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextDialog);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflated with a null parent because the dialog supplies the container through setView.
        View mView = inflater.inflate(R.layout.dialogeu, null);

        TextView textTitle = (mView.findViewById(R.id.tvTituloDatos));
        textTitle.setText(mView.getResources().getString(R.string.tituloDatos));

        TextView textEU = (mView.findViewById(R.id.tvTextoDatos));
        textEU.setText(mView.getResources().getString(R.string.textoDatos));

        final Button btnAgree = (mView.findViewById(R.id.btnAgree));
        btnAgree.setText(mView.getResources().getString(R.string.btnAgree));

        builder.setView(mView);

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        //AL CLICKAR EL BOTON
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button stores "leido"; closing the dialog any other way leaves the
                // flag false, so onCreate shows the notice again on the next launch.
                editor.putBoolean("leido", true);
                editor.apply();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Carga el formulario de consentimiento y lo muestra si es necesario
     */
    public void loadForm() {
        // Loading a consent form must be done on the UI thread.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Each call loads a fresh form and replaces the reference kept in
                        // consentForm.
                        UserMessagingPlatform.loadConsentForm(
                                mContext,
                                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                    @Override
                                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                        MainActivity.this.consentForm = consentForm;
                                        // 2: consentimiento requerido
                                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                            // Shown only while consent is still REQUIRED; after
                                            // each dismissal loadForm runs again, so the form
                                            // keeps reappearing until the status changes.
                                            consentForm.show(
                                                    MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                                                        @Override
                                                        public void onConsentFormDismissed(FormError formError) {
                                                            loadForm();
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                },
                                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                    @Override
                                    public void onConsentFormLoadFailure(FormError formError) {
                                        // Handle the error.
                                    }
                                });
                    }
                });
    }

    /**
     * Comprueba si todos los permisos indicados están concedidos
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or a null array skips the checks and counts as granted, as does an empty
        // array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    // Stops at the first permission that is not granted.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Alta en Base de Datos de la Cuenta de Usuario
     */
    private void registrarBD(String userAccount, String accountID) {
        db = FirebaseFirestore.getInstance();

        // Built from the email, the account id and false; set() below replaces any document that
        // already has the same id.
        Usuario usuario = new Usuario(userAccount, accountID, false);

        // The document id comes from the emailAccount field, not the userAccount parameter; the
        // only call passes that same field. Both listeners are empty, so the outcome of the write
        // is not reported.
        db.collection("Usuarios").document(emailAccount).set(usuario)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Autentificación de la cuenta con Google
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {

        // Se guarda el id de cuenta que se encuentra loguado
        accountID = account.getId();

        // Exchanges the Google ID token for a Firebase credential; the token is present because
        // onCreate asks for it with the web client id.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // Passing this activity scopes the listener to its lifecycle, so the listener is removed
        // if the activity stops before sign-in completes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task){
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();

                            // A null user after a successful sign-in leaves the screen as it is,
                            // and no next activity is opened.
                            if(user != null) {
                                emailAccount = user.getEmail();
                                nombreAccount = user.getDisplayName();

                                msgLogin.setText(String.format(getResources().getString(R.string.loginMsg), nombreAccount));

                                // Comprobar en BD y obtener el estado
                                comprobarExiste(new MainActivity.RegistradoCallback() {
                                    @Override
                                    public void onCallback(Boolean isRegistrado) {

                                        // No existe en Base de Datos registro de usuario
                                        if(!isRegistrado) {
                                            // Mostrar activity de Darse de alta al Usuario Nuevo
                                            Intent panelPrincipal = new Intent(mContext, Signup_v2.class);
                                            // Both branches send the same three extras, which
                                            // PanelUsuario and the other screens read back by
                                            // these keys.
                                            panelPrincipal.putExtra("emailAccount", emailAccount);
                                            panelPrincipal.putExtra("nombreAccount", nombreAccount);
                                            panelPrincipal.putExtra("accountID", accountID);
                                            // The write is started but not awaited, so Signup_v2
                                            // may open before the Usuarios document exists.
                                            registrarBD(emailAccount, accountID);

                                            startActivity(panelPrincipal);
                                        } else {
                                            // Mostrar activity de Buscar a Personas
                                            Intent panelPrincipal = new Intent(mContext, Buscar_v2.class);
                                            panelPrincipal.putExtra("emailAccount", emailAccount);
                                            panelPrincipal.putExtra("nombreAccount", nombreAccount);
                                            panelPrincipal.putExtra("accountID", accountID);
                                            startActivity(panelPrincipal);
                                        }
                                    }
                                });
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            msgLogin.setText(String.format(getResources().getString(R.string.loginErrorMsg), task.getException()));
                        }
                    }
                });
    }

    /**
     * Inicio de sesión
     */
    private void signIn() {
        // Returns at once; the result arrives later in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The task built from the returned intent is already complete, so its result can be
            // checked at once; a cancelled or failed sign-in goes to the else branch.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            if (task.isSuccessful()) {
                try {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = task.getResult(ApiException.class);

                    // Only a successful Google sign-in goes on to the Firebase step.
                    firebaseAuthWithGoogle(account);
                } catch (ApiException e) {
                    msgLogin.setText(String.format(getResources().getString(R.string.loginErrorMsg), e.getStatusCode().toString()));
                }
            } else {
                msgLogin.setText(String.format(getResources().getString(R.string.loginErrorMsg), task.getException()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainactivity);

        // mContext and activity both refer to this instance; the anonymous listeners below use
        // them.
        mContext = this;
        activity = (Activity) mContext;
        msgLogin = findViewById(R.id.msgLogin);

        //Preferencias
        preferences = getSharedPreferences("preferencias", MODE_PRIVATE);
        editor = preferences.edit();
        // The notice appears on every launch until its button has stored "leido" as true.
        if (!preferences.getBoolean("leido", false)) {
            dialogEU(activity, mContext, editor);
        }

        //Obtener TokenID
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            String tokenID = task.getResult();
                        }
                    }
                });

        //Consentimiento
        checkConsent();

        //Gestionar permisos de usuario
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};


        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Created before the permission check, so the client exists even when location permission
        // is missing.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Sign-in setup only happens when all three permissions are granted. Otherwise they are
        // asked for, and onRequestPermissionsResult recreates the activity once all are granted.
        if (!hasPermissions(this, permissions)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requests all three at once; the answer comes back in onRequestPermissionsResult
                // under PERMISSIONSALL.
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONSALL);
            }

        } else {

            db = FirebaseFirestore.getInstance();

            // Assigned only here, so mAuth is ready before the sign-in button below can be
            // pressed.
            mAuth = FirebaseAuth.getInstance();

            // Configure Google Sign In
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .build();

            // The options ask for the email and for an ID token for the web client id;
            // firebaseAuthWithGoogle needs both.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            GoogleApiAvailability googleApiAvailability = new GoogleApiAvailability();
            // Set the dimensions of the sign-in button.
            SignInButton signInButton = findViewById(R.id.sign_in_button);
            signInButton.setSize(SignInButton.SIZE_WIDE);

            findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This listener is attached only to the sign-in button, so the switch has a
                    // single case.
                    switch (v.getId()) {
                        case R.id.sign_in_button:
                            signIn();
                            break;
                    }
                }
            });
        }
    }


    /**
     * Petición de permisos por el usuario
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first grant result is checked before the toast; recreate() runs only when
            // hasPermissions confirms every requested permission, and the new instance then takes
            // the sign-in setup branch of onCreate.
            case PERMISSIONSALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, getResources().getString(R.string.resultadoPermisos), Toast.LENGTH_SHORT).show();
                    if (hasPermissions(this, permissions)) recreate();
                } else {
                    // After a denial the sign-in button stays without a listener; the permissions
                    // are asked for again when the activity is next created.
                    Toast.makeText(this, getResources().getString(R.string.resultadoPermisosDenegados), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Carries the registration result out of comprobarExiste's asynchronous lookup; the value
     * comes from the primitive field, autoboxed, so it is never null.
     */
    public interface RegistradoCallback{ //interfaz con firma de callback
        void onCallback(Boolean isRegistrado); //método callback
    }
}
