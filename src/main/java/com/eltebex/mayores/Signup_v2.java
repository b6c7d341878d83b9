/*
 * Collects a new account's username, gender and birth date, then a profile photo, and writes the
 * resulting profile and a registration record to Firestore before opening Perfil. onCreate reads
 * the account extras, loads an interstitial ad and wires watchers that fill the three-slot
 * estadoCampos list; comprobarCampos enables btnNext only when no slot is false. A tap on an
 * enabled btnNext swaps the personal-data panel for the photo panel, and once onActivityResult has
 * decoded a picked photo, a tap uploads it through subirImagen. That method's success callback
 * builds a Ficha, saves both documents and schedules the switch to Perfil. Location from the fused
 * provider fills latitud, longitud and ubicacion asynchronously, and saved instance state restores
 * the fields and panel across recreation.
 */
package com.eltebex.mayores;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
Aquí el usuario tiene que introducir su nombre de usuario, su género
y fecha de nacimiento
 */
public class Signup_v2 extends Activity {
    Context mContext;
    Activity activity;
    EditText etUsuario, etSelectNacimiento;
    RadioGroup rgGenero;
    RadioButton rbGeneroH, rbGeneroM;
    Button btnSelectFotografia, btnNext;
    ImageView ivSeleccionImg;
    Bitmap bmp;
    FirebaseFirestore db;
    double latitud, longitud;
    String emailAccount, accountID, nombreAccount;
    TextView tvDetectarUbicacion, tvEstadoImg;
    String ubicacion, nombreImagen;
    /**
     * calendarMilis holds the chosen birth date in epoch milliseconds, set by the date picker and
     * later used for both the Ficha and getRangoEdad; GEOCODER_REQUEST is the request code matched
     * in onActivityResult's geocoding branch.
     */
    long calendarMilis; final int GEOCODER_REQUEST = 999;
    /**
     * Request code passed by dialogImg when it launches the gallery picker, and matched in
     * onActivityResult to handle the chosen photo.
     */
    final int RESULT_LOAD_IMG = 555;
    /**
     * Width in pixels that comprimirBitmap scales every picked photo to; the height follows from
     * the aspect ratio.
     */
    final int IMAGE_SIZE = 450;
    /**
     * Top-level storage folder; the full upload path is this prefix, then getRuta(), then the
     * email, a slash and nombreImagen.
     */
    final String CARPETA_IMAGES = "images/";
    int screenHeight, screenWidth;
    StorageReference mStorageRef;
    /**
     * Set only after a photo has been decoded and shown; btnNext's listener uploads only while
     * this is true.
     */
    boolean imagenSeleccionada;
    FusedLocationProviderClient mFusedLocationClient;
    ProgressBar pbImg;
    /**
     * imagenSubida is switched by the upload callbacks; datosPersonalesCompletados becomes true
     * when the photo panel replaces the data panel, and it is saved and restored so that panel
     * survives recreation.
     */
    boolean imagenSubida, datosPersonalesCompletados;
    /**
     * One flag per required field: index 0 username, 1 gender, 2 birth date. The capacity only
     * presizes the list; onCreate must add the three false entries before any watcher calls set,
     * since set on an empty list throws.
     */
    ArrayList<Boolean> estadoCampos = new ArrayList<>(3);
    /**
     * Storage paths (without the images/ prefix) of uploaded photos, written into the Ficha; the
     * contains check in subirImagen keeps a repeated upload from adding a duplicate.
     */
    ArrayList<String> nombresImg = new ArrayList<>();
    long duracionAnimacion = 500;
    /**
     * Usernames must be longer than this, so at least five characters; the error message shows
     * usernameLength+1.
     */
    int usernameLength = 4;
    /**
     * Monthly allowances copied into each of the twelve month entries of the Ficha maps, along
     * with numRemoveLikesMensual.
     */
    int numLikesMensual = 30;
    int numRemoveLikesMensual = 15;
    ImageButton btnGirarCW, btnGirarCCW;
    private InterstitialAd mInterstitialAd;
    /**
     * Keeps the interstitial to at most one showing per activity instance, even when btnNext is
     * tapped again.
     */
    private boolean interstitialShown;
    private AdView madView;

    /**
     * Handles two results: reverse geocoding for GEOCODER_REQUEST, and the gallery pick for
     * RESULT_LOAD_IMG, which prepares the photo and the rotation buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // subirImagen runs only once imagenSeleccionada is true, and that flag is set only further
        // down in this method, after this assignment, so the storage reference exists before any
        // upload.
        mStorageRef = FirebaseStorage.getInstance().getReference();
        // Reverse-geocodes the current latitud/longitud and replaces them with the coordinates of
        // the returned address; if the lookup throws IOException, the coordinates stay as they
        // were.
        if (requestCode == GEOCODER_REQUEST) {
            if (resultCode == RESULT_OK) {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                String subadmincountry = null;
                String country = null;
                try {
                    List<Address> addresses = geocoder.getFromLocation(latitud, longitud, 1);
                    for (Address address : addresses) {
                        subadmincountry = address.getSubAdminArea();
                        country = address.getCountryName();
                        latitud = address.getLatitude();
                        longitud = address.getLongitude();

                    }
                } catch (IOException e) {

                }
            }
        }
        // Compresses the picked photo to a 450-pixel-wide JPEG, decodes it back, shows it with the
        // rotation controls and enables btnNext; any exception is swallowed, so a failed pick
        // leaves the earlier state in place.
        if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedImage = data.getData();
                byte[] buffer = comprimirBitmap(activity, selectedImage, IMAGE_SIZE);
                InputStream inputStream = new ByteArrayInputStream(buffer);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                ivSeleccionImg.setImageBitmap(bitmap);
                ivSeleccionImg.setVisibility(View.VISIBLE);
                findViewById(R.id.llGirarImg).setVisibility(View.VISIBLE);
                imagenSeleccionada = true;
                btnNext.animate().alpha(1);
                btnNext.setClickable(true);
                // The two rotation listeners share one Matrix, so turns accumulate and each click
                // re-renders the original decoded bitmap by the total angle: two clockwise clicks
                // give 180 degrees, and a counterclockwise click after that gives 90.
                final Matrix matrix = new Matrix();
                findViewById(R.id.btnGirarCW).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivSeleccionImg.setScaleType(ImageView.ScaleType.MATRIX);
                        // The pivot is the centre of the drawable now shown, so after a 90-degree
                        // turn its width and height are those of the rotated image.
                        matrix.postRotate((float) 90, ivSeleccionImg.getDrawable().getBounds().width()/2, ivSeleccionImg.getDrawable().getBounds().height()/2);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        ivSeleccionImg.setImageBitmap(rotatedBitmap);
                    }
                });
                findViewById(R.id.btnGirarCCW).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivSeleccionImg.setScaleType(ImageView.ScaleType.MATRIX);
                        matrix.postRotate((float) -90, ivSeleccionImg.getDrawable().getBounds().width()/2, ivSeleccionImg.getDrawable().getBounds().height()/2);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        ivSeleccionImg.setImageBitmap(rotatedBitmap);
                    }
                });
                inputStream.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Builds the form, loads the ad and attaches the field watchers before the permission check,
     * so validation works even when the method returns early to ask for permissions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_v2);

        mContext = this;
        activity = this;
        etUsuario = (EditText) findViewById(R.id.etUsuario);
        etSelectNacimiento = (EditText) findViewById(R.id.etSelectNacimiento);
        rgGenero = (RadioGroup) findViewById(R.id.rgGenero);
        rbGeneroH = (RadioButton) findViewById(R.id.rbGeneroH);
        rbGeneroM = (RadioButton) findViewById(R.id.rbGeneroM);
        btnSelectFotografia = (Button) findViewById(R.id.btnSelectFotografia);
        ivSeleccionImg = (ImageView) findViewById(R.id.ivSeleccionImg);
        tvEstadoImg = (TextView) findViewById(R.id.tvEstadoImg);
        pbImg = (ProgressBar) findViewById(R.id.pbImg);
        btnGirarCW = (ImageButton) findViewById(R.id.btnGirarCW);
        btnGirarCCW = (ImageButton) findViewById(R.id.btnGirarCCW);
        btnNext = (Button) findViewById(R.id.btnNext);
        // Extras from the launching Intent; the email becomes the Firestore document id and
        // storage folder, and all three are forwarded to Perfil. Each is null if the caller did
        // not supply it.
        emailAccount = getIntent().getStringExtra("emailAccount");
        accountID = getIntent().getStringExtra("accountID");
        nombreAccount = getIntent().getStringExtra("nombreAccount");
        MobileAds.initialize(mContext);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads asynchronously: mInterstitialAd stays null until onAdLoaded runs, and btnNext
        // shows the ad only if it has loaded by the time of the tap.
        InterstitialAd.load(this, getResources().getString(R.string.interstitial_ad_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("ContentValues", loadAdError.getMessage());
                mInterstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }
        });
        //obtener dimensiones de pantalla
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Seeds the three slots so that the set calls in the validators have valid indices; every
        // field starts as invalid.
        estadoCampos.add(false); estadoCampos.add(false); estadoCampos.add(false);
        //comprobar campos etUsuario, etSelectNacimiento o rgGenero
        etUsuario.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                comprobarUsuario(etUsuario);
                comprobarCampos(estadoCampos);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The birth date field is filled only by actualizarFecha, so this watcher fires on each
        // programmatic setText, including the empty text set for users under 18, which turns slot
        // 2 false.
        etSelectNacimiento.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                comprobarNacimiento(etSelectNacimiento);
                comprobarCampos(estadoCampos);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Any change of selection re-runs the gender check, which marks slot 1 true as soon as
        // either button is checked.
        rgGenero.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                comprobarGenero(rbGeneroH, rbGeneroM);
                comprobarCampos(estadoCampos);
            }
        });

        // The three permissions that are both checked by MainActivity.hasPermissions and requested
        // together.
        final String[] PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE
        };
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // If any permission is missing, the activity asks for all three with request code 550 and
        // returns. The date picker, the photo button, the Next button and location lookup are then
        // not wired up in this instance, and nombreImagen stays null, until
        // onRequestPermissionsResult recreates it with all three granted.
        if (!MainActivity.hasPermissions(this, PERMISSIONS)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 550);
            }
            return;
        }
        // Storage file name derived from the account id, for example "abc" gives "abc_0.jpg"; a
        // null accountID concatenates as the text "null".
        nombreImagen = accountID+"_0.jpg";
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                // Registering the listener with the activity ties it to the activity's lifecycle,
                // so it is removed once the activity stops.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            latitud = location.getLatitude();
                            longitud = location.getLongitude();
                            Geocoder geocoder = new Geocoder(
                                    getBaseContext(), Locale.getDefault());
                            try {
                                List<Address> list = geocoder.getFromLocation(
                                        location.getLatitude(), location.getLongitude(), 1);
                                if (list != null && list.size() > 0) {

                                    String locality = list.get(0).getLocality();
                                    String adminArea = list.get(0).getSubAdminArea();
                                    String country = list.get(0).getCountryName();
                                    String line = list.get(0).getAddressLine(0);
                                    String postal = list.get(0).getPostalCode();
                                    // Stored as sub-admin area followed by the country in
                                    // parentheses; if either part is null, the word "null" appears
                                    // in the text. An empty result leaves ubicacion null, and the
                                    // Ficha receives null.
                                    ubicacion = adminArea+" ("+country+")";
                                }
                            } catch (IOException e) {
                                // The null check lets the error path run without a label to show
                                // the message on.
                                if (tvDetectarUbicacion != null) {
                                    tvDetectarUbicacion.setText(getResources().getString(R.string.errorUbicacion));
                                }
                            }
                        } else {
                            if (tvDetectarUbicacion != null) {
                                tvDetectarUbicacion.setText(getResources().getString(R.string.errorUbicacion));
                            }
                        }
                    }
                });

                // A single Calendar is shared by the dialog and its listener: the picker opens on
                // today at first and on the last chosen date afterwards.
                final Calendar calendar = Calendar.getInstance();
                final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // Only the date fields are set, so the milliseconds keep the time of day
                        // at which the Calendar was created.
                        calendarMilis = calendar.getTimeInMillis();
                        actualizarFecha(etSelectNacimiento, calendar);
                    }
                };
                etSelectNacimiento.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DatePickerDialog(Signup_v2.this, date, calendar
                                .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                });
                btnSelectFotografia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Mostrar un dialog informativo antes de elegir la fotografía
                        dialogImg(activity, mContext, getResources().getString(R.string.tvImgTitulo), getResources().getString(R.string.tvImgTexto));
                    }
                });
                // The tap runs two independent checks in order: with every field valid it shows
                // the photo panel and disables itself; then, if a photo is already chosen, it
                // starts the upload in the same tap.
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!estadoCampos.contains(false)) {
                            findViewById(R.id.llDatosPersonales).setVisibility(View.GONE);
                            findViewById(R.id.llPicture).setVisibility(View.VISIBLE);
                            btnNext.setText(getResources().getString(R.string.btnSignup));
                            btnNext.setAlpha((float) 0.2);
                            btnNext.setClickable(false);
                            datosPersonalesCompletados = true;
                            // Shown only if the ad finished loading and has not been shown yet in
                            // this instance.
                            if (mInterstitialAd != null && !interstitialShown) {
                                mInterstitialAd.show(Signup_v2.this);
                                interstitialShown = true;
                            }
                        }
                        if (imagenSeleccionada) {
                            // Takes the drawable now on screen, which already carries any rotation
                            // from the rotation buttons, and applies the view's image matrix on
                            // top before uploading.
                            Bitmap bitmap = ((BitmapDrawable) ivSeleccionImg.getDrawable()).getBitmap();
                            Matrix matrix = ivSeleccionImg.getImageMatrix();

                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            subirImagen(rotatedBitmap, emailAccount);
                            btnNext.setText(getResources().getString(R.string.btnSignup));
                        }
                    }
                });
            }


    /**
     * Reads the URI twice, because the first stream is used up by the bounds pass. The second pass
     * decodes at a fixed quarter size, and the result is scaled to requiredWidth. Example:
     * 4000x3000 samples to 1000x750, then to 450x337 (750*450/1000 truncated). A source narrower
     * than 1800 pixels ends up below 450 after sampling and is scaled up.
     */
    public byte[] comprimirBitmap(Activity activity, Uri selectedImage, int requiredWidth) throws IOException {
        final InputStream imageStream = activity.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        int inSampleSize = 4;
        o.inSampleSize = inSampleSize;
        BitmapFactory.decodeStream(imageStream, null, o);
        o.inJustDecodeBounds = false;
        imageStream.close();

        final InputStream imageStream2 = activity.getContentResolver().openInputStream(selectedImage);
        bmp = BitmapFactory.decodeStream(imageStream2, null, o);
        imageStream2.close();
        int requiredHeight = bmp.getHeight()*requiredWidth / bmp.getWidth();
        Bitmap picture = Bitmap.createScaledBitmap(bmp, requiredWidth, requiredHeight, true);
        // Frees the sampled bitmap unless createScaledBitmap handed back that same object, which
        // keeps the returned picture from being recycled.
        if (bmp != null && bmp != picture && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
        }
        bmp = picture;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG at quality 100; the caller decodes these bytes again to display the photo.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] b = bytes.toByteArray();
        bytes.close();
        return b;
    }

    /**
     * Any non-blank text counts as valid, because the field is only ever filled by actualizarFecha
     * after the age check has passed.
     */
    public void comprobarNacimiento(EditText etSelectNacimiento) {
        if (etSelectNacimiento.getText().toString().trim().length()>0) {
            etSelectNacimiento.setError(null);
            estadoCampos.set(2, true);
        } else {
            etSelectNacimiento.setError(getResources().getString(R.string.etErrorMsgNacimiento));
            estadoCampos.set(2, false);
        }
    }


    /**
     * Encodes the bitmap as a JPEG and recycles it before the upload, so callers must not reuse
     * it. The bytes go to images/<year>/<week>/<email>/<nombreImagen>, and the success callback
     * then writes the profile.
     */
    private void subirImagen(Bitmap bitmap, final String emailAccount) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte [] byteFormat = stream.toByteArray();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        mStorageRef.child(CARPETA_IMAGES+getRuta()+emailAccount+"/"+nombreImagen).putBytes(byteFormat)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                       @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // Once the photo is stored, the profile document is assembled from
                                // the current form values, so the form must still hold valid data
                                // when the upload finishes.
                                imagenSubida = true;

                           tvEstadoImg.setText(getResources().getString(R.string.textoEstadoImg));
                            tvEstadoImg.setTextColor(Color.BLACK);
                            pbImg.setVisibility(View.GONE);

                            //Subir a Firebase las respuestas
                            String usuario = etUsuario.getText().toString().trim();
                            RadioGroup rgGenero = Signup_v2.this.rgGenero;
                            // The gender comes from the label of the checked button: a label equal
                            // to rbGeneroHombre maps to 0 and anything else maps to 1, the same
                            // mapping genreToInt uses.
                            String generoString = ((RadioButton)rgGenero.findViewById(rgGenero.getCheckedRadioButtonId())).getText().toString();
                            int genero;

                            if (generoString.equals(getResources().getString(R.string.rbGeneroHombre))) {
                                genero = 0;
                            } else {
                                genero = 1;
                            }
                            if (!nombresImg.contains(getRuta()+emailAccount+"/"+nombreImagen)) {
                                nombresImg.add(getRuta()+emailAccount+"/"+nombreImagen);
                            }
                            ArrayList<String> identificadoresRecibidos = new ArrayList<>();
                            identificadoresRecibidos.add(usuario);
                            Map<String, Integer> asistenciaAnoMap = new HashMap<>();
                            Map<String, Integer> asistenciaAnoMapRemove = new HashMap<>();
                            // Twelve month keys, "0" through "11", each starting at 30 in the
                            // first map and 15 in the second.
                            for(int i=0; i<12; i++) {
                                asistenciaAnoMap.put(Integer.toString(i), numLikesMensual);
                                asistenciaAnoMapRemove.put(Integer.toString(i), numRemoveLikesMensual);
                            }
                            // A sentinel that Firestore replaces with its own server time when the
                            // document is written.
                            FieldValue timeservidor = FieldValue.serverTimestamp();
                            Ficha ficha = new Ficha(emailAccount, usuario, calendarMilis, genero, latitud, longitud, ubicacion, nombresImg, 1, asistenciaAnoMap, asistenciaAnoMapRemove, getRangoEdad(calendarMilis), null, null, null, null, null, timeservidor);
                            // Both writes start without waiting for each other or for their
                            // results, and their failure listeners are empty, so the screen moves
                            // on whatever the outcome.
                            guardarSignupDB(ficha);
                            actualizarRegistrado();
                            // After a 500 ms delay, the scheduler thread finishes this activity
                            // and starts Perfil with the three account extras. Calling shutdown
                            // straight after scheduling still lets the delayed task run, since
                            // delayed tasks execute after shutdown by default.
                            ScheduledExecutorService abrirPerfil = Executors.newSingleThreadScheduledExecutor();
                            abrirPerfil.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                    Intent signup = new Intent(Signup_v2.this, Perfil.class);
                                    signup.putExtra("emailAccount", emailAccount);
                                    signup.putExtra("nombreAccount", nombreAccount);
                                    signup.putExtra("accountID", accountID);
                                    startActivity(signup);
                                }
                            }, 500, TimeUnit.MILLISECONDS);
                            abrirPerfil.shutdown();
                        }
                }) .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot snapshot) {
                        pbImg.setVisibility(View.VISIBLE);
                        // Percentage of bytes sent, for example 50,000 of 200,000 gives 25; a zero
                        // total gives NaN, which the int cast turns into 0.
                        double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
                        pbImg.setProgress((int)progress);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // On failure only the status text and flag change; the progress bar keeps
                        // its last value.
                        tvEstadoImg.setText(getResources().getString(R.string.textoEstadoImgError));
                        tvEstadoImg.setTextColor(Color.BLACK);
                        imagenSubida = false;
                    }
                });
    }

    /**
     * A date that passes the 18-year check is shown as MM/dd/yyyy. A younger date clears the
     * field, marks slot 2 false and shows the dialogedad layout in a dialog with an accept button.
     */
    private void actualizarFecha(EditText etSelectNacimiento, final Calendar calendar) {
        String myFormat = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        boolean mayorEdad = comprobarEdad(calendar);
        if (!mayorEdad) {
            estadoCampos.set(2, false);
            etSelectNacimiento.setText("");
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.btnDialog));
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogEdad = inflater.inflate(R.layout.dialogedad, null);
            dialogBuilder.setView(dialogEdad);
            final AlertDialog alertDialogBuilder = dialogBuilder.create();
            dialogBuilder.setPositiveButton(getResources().getString(R.string.btnAceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    alertDialogBuilder.dismiss();
                }
            });
            AlertDialog b = dialogBuilder.create();
            b.show();
        } else {
            etSelectNacimiento.setText(sdf.format(calendar.getTime()));
        }
    }

    /**
     * Age is the difference in calendar years, minus one if today's month and day come before
     * the birth month and day. For example, a birth year 18 years back with a later day gives 17,
     * which is rejected. Exactly 18 passes.
     */
    public boolean comprobarEdad(Calendar calendar) {
        Calendar today = Calendar.getInstance(Locale.getDefault());
        int age = today.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
        // Month and day are packed into one comparable number, with months zero-based: 5 March
        // becomes 2*100+5=205 and 1 October becomes 901, so a birthday on 1 October is still ahead
        // of a 5 March today and one year is taken off.
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH)){
            age--;
        }
        if (age < 18) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Valid means no slot is false. Enabling fades the button in over duracionAnimacion; disabling
     * dims it to 0.2 at once.
     */
    private void comprobarCampos(ArrayList<Boolean> estadoCampos) {
        if (!estadoCampos.contains(false)) {
            btnNext.animate().alpha(1).setDuration(duracionAnimacion);
            btnNext.setClickable(true);
        } else {
            btnNext.setAlpha((float) 0.2);
            btnNext.setClickable(false);
        }
    }

    /**
     * Builds "<year>/<week>/" from the current calendar, with the week number following the
     * default locale's week rules. It is evaluated anew at each call.
     */
    public static String getRuta(){
        String ruta = "";
        Calendar calendar = Calendar.getInstance();
        ruta = calendar.get(Calendar.YEAR) + "/" + calendar.get(Calendar.WEEK_OF_YEAR) + "/";
        return ruta;
    }

    /**
     * set replaces the whole "Fichas" document keyed by the email; both result listeners are
     * empty.
     */
    private void guardarSignupDB(Ficha ficha) {
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailAccount).set(ficha)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void avoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Marks the account as registered by overwriting its "Usuarios" document, keyed by email, with
     * a Usuario built from the email, the id and true.
     */
    private void actualizarRegistrado() {
        db = FirebaseFirestore.getInstance();
        Usuario registro = new Usuario(emailAccount, accountID, true);
        db.collection("Usuarios").document(emailAccount).set(registro)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void avoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * With neither button checked, both show an error and btnNext is disabled directly; otherwise
     * slot 1 becomes true and the errors are cleared.
     */
    private void comprobarGenero(RadioButton rbGeneroH, RadioButton rbGeneroM) {
        if (!rbGeneroH.isChecked() && !rbGeneroM.isChecked()) {
            rbGeneroH.setError(getResources().getString(R.string.rbErrorMsg));
            rbGeneroM.setError(getResources().getString(R.string.rbErrorMsg));
            estadoCampos.set(1, false);
            btnNext.setAlpha((float) 0.2);
            btnNext.setClickable(false);
        } else {
            estadoCampos.set(1, true);
            rbGeneroH.setError(null);
            rbGeneroM.setError(null);
        }
    }

    /**
     * Runs on every keystroke and decides only after the query succeeds, then updates btnNext. If
     * the query fails, index 0 keeps its previous value; a reply for text that has since changed is
     * dropped.
     */
    private void comprobarUsuario(final EditText usuario) {
        final String usuarioString = usuario.getText().toString().trim();
        db = FirebaseFirestore.getInstance();
        // Each call downloads the whole "Fichas" collection and compares nombreUsuario exactly, so
        // the comparison is case-sensitive.
        db.collection("Fichas").get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if (!usuarioString.equals(usuario.getText().toString().trim())) {
                            return;
                        }
                        List<Ficha> fichas = queryDocumentSnapshots.toObjects(Ficha.class);
                        boolean existe = false;
                        if (!fichas.isEmpty()) {
                            for (Ficha f : fichas) {
                                if (f.nombreUsuario.equals(usuarioString)) {
                                    existe = true;
                                    usuario.setError(String.format(getResources().getString(R.string.tvUsuarioExiste), usuarioString));
                                    estadoCampos.set(0, false);
                                    btnNext.setAlpha((float) 0.2);
                                    btnNext.setClickable(false);
                                }
                            }
                        }
                        // The rules are checked in order: forbidden text ("www", "." or ","), then
                        // the length, then existence. For example, "ana.b" gets the forbidden-text
                        // error and "ana" gets the length error. A taken name passes the first two
                        // checks, so the error the loop set stays.
                        if (usuarioString.contains("www") || usuarioString.contains(".") || usuarioString.contains(",")) {
                            usuario.setError(getResources().getString(R.string.tvUsuarioError));
                            estadoCampos.set(0, false); btnNext.setAlpha((float) 0.2);
                            btnNext.setClickable(false);
                        }  else if (usuarioString.length() <= usernameLength) {
                            // The message is given usernameLength+1, which is 5, as the minimum
                            // length.
                            usuario.setError(String.format(getResources().getString(R.string.tvUsuarioLn), usernameLength+1));
                            estadoCampos.set(0, false); btnNext.setAlpha((float) 0.2);
                            btnNext.setClickable(false);
                        } else if (!existe) {
                            usuario.setError(null);
                            estadoCampos.set(0, true);
                        }
                        comprobarCampos(estadoCampos);

                    }
                });
    }

    /**
     * Shows an information dialog whose accept area appears only while the checkbox is ticked;
     * pressing the accept button opens the gallery picker with RESULT_LOAD_IMG and closes the
     * dialog.
     */
    private void dialogImg(Activity activity, Context context, String titulo, String texto) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialogsignup, null);
        dialogBuilder.setView(dialogLayout);
        final AlertDialog alertDialogBuilder = dialogBuilder.create();
        final LinearLayout llSignupAccept = dialogLayout.findViewById(R.id.llSignupAccept);
        TextView tvSignupTitulo = dialogLayout.findViewById(R.id.tvSignupTitulo);
        tvSignupTitulo.setText(titulo);
        TextView tvSignupTexto = dialogLayout.findViewById(R.id.tvSignupTexto);
        tvSignupTexto.setText(texto);
        final Button btnDialogAccept = dialogLayout.findViewById(R.id.btnDialogAccept);
        final CheckBox cbSignup = dialogLayout.findViewById(R.id.cbSignup);
        cbSignup.setText(activity.getResources().getString(R.string.btnAgree));
        cbSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cbSignup.isChecked()) {
                    llSignupAccept.setVisibility(View.VISIBLE);
                } else {
                    llSignupAccept.setVisibility(View.GONE);
                }
            }
        });
        btnDialogAccept.setText(activity.getResources().getString(R.string.btnClose));
        btnDialogAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMG);
                alertDialogBuilder.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Maps a gender label to 0 when it equals rbGeneroHombre and to 1 otherwise, the same mapping
     * subirImagen uses.
     */
    private int genreToInt(String generoString) {
        int genero;
        if (generoString.equals(getResources().getString(R.string.rbGeneroHombre))) {
            genero = 0;
        } else {
            genero = 1;
        }
        return genero;
    }

    /**
     * The age comes from Buscar_v2.fechaToEdad. Under 28 the range is [age+5, 99]; from 28 on it
     * is [18, age-5]. Examples: 20 gives [25, 99], 28 gives [18, 23] and 35 gives [18, 30].
     */
    private List<Integer> getRangoEdad(long calendarMilis) {
        Buscar_v2 buscar = new Buscar_v2();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(calendarMilis);
        int edad = buscar.fechaToEdad(calendar);
        List<Integer> rangoEdad;
        if ((edad - 18) < 10) {
            rangoEdad = Arrays.asList(edad+5, 99);
        } else {
            rangoEdad = Arrays.asList(18, edad-5);
        }
        return rangoEdad;
    }

    /**
     * Once all permissions asked for in onCreate are granted, the activity is built again so that
     * its buttons are wired up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in onCreate and checks the permissions that were actually
        // requested.
        if (requestCode == 550 && MainActivity.hasPermissions(this, permissions)) {
            recreate();
        }
    }

    /**
     * bmp holds the last scaled picture from comprimirBitmap, and it is recycled here unless that
     * has already happened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            bmp = null;
        }
    }

    /**
     * This runs after onCreate has attached the watchers, so each setText and setChecked below
     * starts validation again. The saved flag list then replaces estadoCampos, and the later
     * asynchronous username reply writes into that list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String etUsuarioString = savedInstanceState.getString("etUsuario");
        etUsuario.setText(etUsuarioString);
        String etSelectNacimientoString = savedInstanceState.getString("etSelectNacimiento");
        etSelectNacimiento.setText(etSelectNacimientoString);
        String tvEstadoImgString = savedInstanceState.getString("tvEstadoImg");
        tvEstadoImg.setText(tvEstadoImgString);
        boolean rbGeneroHValue = savedInstanceState.getBoolean("rbGeneroH");
        rbGeneroH.setChecked(rbGeneroHValue);
        boolean rbGeneroMValue = savedInstanceState.getBoolean("rbGeneroM");
        rbGeneroM.setChecked(rbGeneroMValue);
        estadoCampos = (ArrayList<Boolean>) savedInstanceState.getSerializable("estadoCampos");
        datosPersonalesCompletados = savedInstanceState.getBoolean("datosPersonalesCompletados");
        if (datosPersonalesCompletados) {
            findViewById(R.id.llDatosPersonales).setVisibility(View.GONE);
            findViewById(R.id.llPicture).setVisibility(View.VISIBLE);
            btnNext.setText(getResources().getString(R.string.btnSignup));
        }
        // btnNext is enabled again only while the data panel is still showing, so restoring into
        // the photo panel leaves the button as it was.
        if (!estadoCampos.contains(false) && findViewById(R.id.llPicture).getVisibility() == View.GONE) {
            btnNext.animate().alpha(1).setDuration(duracionAnimacion);
            btnNext.setClickable(true);
        }
    }

    /**
     * The keys here must match those read in onRestoreInstanceState. The flag list is stored as a
     * Serializable ArrayList, and the chosen picture itself is not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putString("etUsuario", etUsuario.getText().toString().trim());
        outState.putBoolean("rbGeneroH", rbGeneroH.isChecked());
        outState.putBoolean("rbGeneroM", rbGeneroM.isChecked());
        outState.putString("etSelectNacimiento", etSelectNacimiento.getText().toString().trim());
        outState.putBoolean("datosPersonalesCompletados", datosPersonalesCompletados);
        outState.putSerializable("estadoCampos", estadoCampos);
        outState.putBoolean("imagenSeleccionada", imagenSeleccionada);
        outState.putString("tvEstadoImg", tvEstadoImg.getText().toString().trim());
    }
}
