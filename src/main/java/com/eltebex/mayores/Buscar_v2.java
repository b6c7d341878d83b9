package com.eltebex.mayores;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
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

public class Buscar_v2 extends FragmentActivity {

    //declaramos objetos y elementos globales
    String emailAccount, accountID, nombreAccount;
    /**
     * Monthly like count last read by setLikesLeft, already lowered by one when it was above zero;
     * it is written from inside the Firestore success callback, not when setLikesLeft returns.
     */
    long numLikesLeft;
    Activity activity;
    Context mContext;
    /**
     * Static so the static nested FichaFragment can hand the current adapter to like and
     * ignoreFicha; onCreate replaces it each time the device-record callback builds a new adapter.
     */
    static BuscarPagerAdapter mBuscarPagerAdapter;
    int rangoMinimo = 5;
    /**
     * Age of the device user, computed by setRangoEdad from the stored birth date; the two range
     * buttons derive their limits from it, five years below or five years above.
     */
    int edadDevice;
    /**
     * Gender value the search queries use. It starts at 0, and fetchDatos and fetchDatosOrden set
     * it to 1 whenever the device record's genero is not 1, so a device with genero 1 searches for
     * 0 and any other value searches for 1; nothing resets it to 0 afterwards.
     */
    int generoDevice = 0;
    /**
     * Bitmap decoded for the match dialog; onDestroy recycles it and clears the reference.
     */
    Bitmap bitmap;
    /**
     * Coordinates that getCurrentLocation resets to 0 before asking for the last known location
     * and then fills from it before writing them to Firestore.
     */
    double latitud, longitud;
    TextView tvNoResults, tvNoUbication, tvPanelUsuario;
    ViewPager2 mViewPager;
    LinearLayout llNoResults, llNoUbication, llConversacionesActivas;
    FirebaseFirestore db;
    /**
     * Age pair last saved by updateRangoField, index 0 the lower bound and index 1 the upper
     * bound.
     */
    List<Integer> rangoEdad;
    ArrayList<String> nombreImg;
    /**
     * Bounds that checkField validates both age fields against. setRangoEdad first sets 18 and 99
     * and may narrow them, and each range button overwrites them when pressed.
     */
    int limiteMin, limiteMax;
    /**
     * Which range button was pressed last, true for the younger range; updateRangoSelect stores it
     * as the record's rangoSelect, which setRangoEdad reads back to colour the buttons.
     */
    boolean menor;
    /**
     * Seconds shown in the estadoFicha 2 countdown; the UI task lowers it by one per tick and
     * calls eliminarCuenta when it reaches 0.
     */
    int countdownTimer = 30;
    /**
     * Scheduler created by checkLikes; onDestroy and the end of the countdown stop it with
     * shutdownNow.
     */
    ScheduledExecutorService checkLikesService;
    TextView tvPendingContactos;
    TextView tvConversacionesActivas;
    /**
     * Number of pending contact requests from the most recent numConversaciones result.
     */
    int pendingContacts;
    /**
     * Becomes true the first time a nonzero pending-contact count arrives and stays true for this
     * instance.
     */
    boolean dialogShownOnce;

    // CallBack para numConversaciones()
    public interface ConversacionesCallBack {
        /**
         * Receives a two-element array: index 0 is the size of pendingContactos and index 1 the
         * size of conversacionID, each 0 when that list is absent.
         */
        void onCallBack(int[] pending);
    }

    //rutina para contar solicitudes de contacto pendientes y chats activos
    private void numConversaciones(ConversacionesCallBack numConversacionesCallBack, String emailDevice) {
        // Reads the device record once, without a live listener, so the counts reflect the moment
        // of the call and the callback runs exactly once per successful read.
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailDevice).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                Ficha fichaDevice = documentSnapshot.toObject(Ficha.class);
                int size1;
                int size2;
                // The four branches turn each absent list into a count of 0. Example:
                // conversacionID with 3 IDs and pendingContactos null takes the second branch and
                // produces {0, 3}.
                if(fichaDevice.conversacionID != null && fichaDevice.pendingContactos != null) {
                    size2 = fichaDevice.conversacionID.size();
                    size1 = fichaDevice.pendingContactos.size();
                } else if(fichaDevice.conversacionID != null) {
                    size2 = fichaDevice.conversacionID.size();
                    size1 = 0;
                } else if(fichaDevice.pendingContactos != null) {
                    size1 = fichaDevice.pendingContactos.size();
                    size2 = 0;
                } else {
                    size1 = 0;
                    size2 = 0;
                }
                int[] tIntsArray = {size1, size2};
                // onCreate reads pending[0] as pending contacts and pending[1] as active
                // conversations, so the order of this array matters.
                numConversacionesCallBack.onCallBack(tIntsArray);
            }
        });
    }

    //rutina para añadir la conversación entre dos usuarios
    public void addConversacionS(String emailDevice, String emailUsuario) {
        // Links two users through one shared conversation ID: it takes a new auto-ID document
        // reference in Conversaciones, then reads the device record, then the other user's record,
        // appends each user's nombreUsuario and the ID to the other's lists, and merges the lists
        // back.
        db = FirebaseFirestore.getInstance();
        // document() with no path produces a reference with a fresh client-generated ID; the
        // snapshot listener attached to it is used only to read that ID, and nothing is written to
        // Conversaciones here.
        db.collection("Conversaciones").document().addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }
                //capturamos el id generado por firebase para la conversación
                String conversacionID = documentSnapshot.getId();
                //capturamos las fichas del usuario conectado y del seleccionado
                db.collection("Fichas").document(emailDevice).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // fichaDevice from this read supplies nombreUsuario for the other user's
                        // list; the device record's own lists are updated from a separate later
                        // read.
                        Ficha fichaDevice = documentSnapshot.toObject(Ficha.class);
                        //actualizamos la ficha del usuario seleccionado
                        db.collection("Fichas").document(emailUsuario).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                Ficha fichaUsuario = documentSnapshot.toObject(Ficha.class);
                                Map<String, Object> mapContacto;
                                boolean existe = false;
                                // fichaContactada and conversacionID are parallel lists, entry i
                                // of one belonging with entry i of the other, so when either is
                                // null both restart as empty lists to keep them in step.
                                if(fichaUsuario.fichaContactada == null || fichaUsuario.conversacionID == null) {
                                    fichaUsuario.fichaContactada = new ArrayList<>();
                                    fichaUsuario.conversacionID = new ArrayList<>();
                                }
                                // The loop only raises a flag when the device's nombreUsuario is
                                // already present; it does not stop early or remove duplicates.
                                for(String ficha : fichaUsuario.fichaContactada) {
                                    if(ficha.equals(fichaDevice.nombreUsuario)) {
                                        existe = true;
                                    }
                                }
                                // A new contact appends the name and the conversation ID together.
                                // When the name is already present, an ID is added only if
                                // conversacionID is empty, so repeating a match does not create a
                                // second conversation entry.
                                if(!existe || fichaUsuario.fichaContactada.size() == 0) {
                                    fichaUsuario.fichaContactada.add(fichaDevice.nombreUsuario);
                                    fichaUsuario.conversacionID.add(conversacionID);
                                } else {
                                    if(fichaUsuario.conversacionID.size() == 0) {
                                        fichaUsuario.conversacionID.add(conversacionID);
                                    }
                                }
                                mapContacto = new HashMap<>();
                                mapContacto.put("conversacionID", fichaUsuario.conversacionID);
                                mapContacto.put("fichaContactada", fichaUsuario.fichaContactada);
                                // SetOptions.merge writes only these two fields and leaves every
                                // other field of the record as it was.
                                db.collection("Fichas").document(emailUsuario).set(mapContacto, SetOptions.merge());
                                //actualizamos la ficha del usuario conectado
                                db.collection("Fichas").document(emailDevice).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                    @Override
                                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                                        Ficha fichaDevice = documentSnapshot.toObject(Ficha.class);
                                        Map<String, Object> mapContacto;
                                        boolean existe = false;
                                        // Same parallel-list rule as for the other user: both
                                        // lists restart empty together.
                                        if(fichaDevice.fichaContactada == null || fichaDevice.conversacionID == null) {
                                            fichaDevice.fichaContactada = new ArrayList<>();
                                            fichaDevice.conversacionID = new ArrayList<>();
                                        }
                                        for(String ficha : fichaDevice.fichaContactada) {
                                            if(ficha.equals(fichaUsuario.nombreUsuario)) {
                                                existe = true;
                                            }
                                        }
                                        // Mirror of the other side: the other user's nombreUsuario
                                        // and the same conversation ID are appended, so both
                                        // records end up holding one identical ID.
                                        if(!existe || fichaDevice.fichaContactada.size() == 0) {
                                            fichaDevice.fichaContactada.add(fichaUsuario.nombreUsuario);
                                            fichaDevice.conversacionID.add(conversacionID);
                                        } else {
                                            if(fichaDevice.conversacionID.size() == 0) {
                                                fichaDevice.conversacionID.add(conversacionID);
                                            }
                                        }
                                        mapContacto = new HashMap<>();
                                        mapContacto.put("conversacionID", fichaDevice.conversacionID);
                                        mapContacto.put("fichaContactada", fichaDevice.fichaContactada);
                                        // Merge write that touches only conversacionID and
                                        // fichaContactada on the device record.
                                        db.collection("Fichas").document(emailDevice).set(mapContacto, SetOptions.merge());
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    //rutina para animar un TextView
    public ValueAnimator animateColorTextView(TextView tvPanelUsuario, int duration, Activity activity) {
        // Builds, without starting it, an endlessly repeating animator that moves the text colour
        // from white to colorBtnSignup and back. With REVERSE each half takes the given duration,
        // so duration 1000 gives a full white-to-colour-to-white cycle of 2 seconds; the caller
        // decides when to call start.
        int[] color = {Color.WHITE, ContextCompat.getColor(activity, R.color.colorBtnSignup)};
        ValueAnimator colorAnimator = ObjectAnimator.ofObject(new ArgbEvaluator(), color[0], color[1]);
        colorAnimator.setDuration(duration);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animation.setInterpolator(new LinearInterpolator());
                // ArgbEvaluator produces an ARGB colour packed in an Integer, so the cast to int
                // yields a colour value that setTextColor accepts.
                tvPanelUsuario.setTextColor((int) colorAnimator.getAnimatedValue());
            }
        });
        return colorAnimator;
    }

    //rutina para animar un TextView
    public ValueAnimator animateTextView(TextView tvDatosUsuario, float[] textSize, int duration) {
        // Builds, without starting it, an endlessly repeating animator that moves the text size
        // from textSize[0] to textSize[1] and back; textSize needs at least two elements.
        ValueAnimator mAnimator = ObjectAnimator.ofFloat(textSize[0], textSize[1]);
        mAnimator.setDuration(duration);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);

        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                valueAnimator.setInterpolator(new LinearInterpolator());
                // setTextSize(float) reads its value as scaled pixels, so the array holds sp
                // values, not raw pixels.
                tvDatosUsuario.setTextSize((float) valueAnimator.getAnimatedValue());
            }
        });

        return mAnimator;
    }

    //rutina para chequear los EditText de edad
    public void checkField(Activity activity, EditText[] etArray, String emailAccount) {
        // Installs one watcher on each age field. Both watchers share checkFields, where index 0
        // is the lower field and index 1 the upper field, and updateRangoField runs only when both
        // entries are true. The text of each filled field has to parse as an int; Integer.parseInt
        // throws NumberFormatException on anything else.
        List<Boolean> checkFields = new ArrayList<>(Arrays.asList(false, false));
        // One single-thread scheduler is shared by both watchers to hide the confirmation text 5
        // seconds after each successful save.
        ScheduledExecutorService hideTv = Executors.newSingleThreadScheduledExecutor();
        TextView tvUpdateEdad = activity.findViewById(R.id.tvUpdateEdad);
        etArray[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // First step of the lower-field watcher: its own bounds. Messages in the etAge
                // array are picked by index: [1] below limiteMin, [0] above limiteMax, [2] lower
                // value above the upper one, [3] both values equal. An empty lower field clears
                // its flag.
                if(etArray[0].getText().toString().trim().length() > 0) {
                    if (Integer.parseInt(etArray[0].getText().toString().trim()) < limiteMin) {
                        etArray[0].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], limiteMin));
                        checkFields.set(0, false);
                    } else if (Integer.parseInt(etArray[0].getText().toString().trim()) > limiteMax) {
                        etArray[0].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[0], limiteMax));
                        checkFields.set(0, false);
                    } else {
                        etArray[0].setError(null);
                        checkFields.set(0, true);
                    }
                } else {
                    checkFields.set(0, false);
                }
                // The upper field is rechecked against the bounds as well, but an empty upper
                // field has no else branch here, so its flag keeps whatever value it had before.
                if(etArray[1].getText().toString().trim().length() > 0) {
                    if (Integer.parseInt(etArray[1].getText().toString().trim()) < limiteMin) {
                        etArray[1].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], limiteMin));
                        checkFields.set(1, false);
                    } else if (Integer.parseInt(etArray[1].getText().toString().trim()) > limiteMax) {
                        etArray[1].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[0], limiteMax));
                        checkFields.set(1, false);
                    } else {
                        etArray[1].setError(null);
                        checkFields.set(1, true);
                    }
                }
                // Cross-field check, run only when both fields hold text; its result overrides the
                // lower field's flag. Example with limits 18 to 99: lower 40 and upper 30 pass the
                // bounds, then 40 > 30 and 40 > 18 select message etAge[2] formatted with 30 and
                // set the flag to false; 30 and 30 select etAge[3].
                if(etArray[0].getText().toString().trim().length() > 0 && etArray[1].getText().toString().trim().length() > 0) {
                    if(Integer.parseInt(etArray[0].getText().toString().trim()) < limiteMin) {
                        etArray[0].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], limiteMin));
                        checkFields.set(0, false);
                    } else if(Integer.parseInt(etArray[0].getText().toString().trim()) > Integer.parseInt(etArray[1].getText().toString().trim())
                            && Integer.parseInt(etArray[0].getText().toString().trim()) > limiteMin) {
                        etArray[0].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[2], Integer.parseInt(etArray[1].getText().toString().trim())));
                        checkFields.set(0, false);
                    } else if(Integer.parseInt(etArray[0].getText().toString().trim()) == Integer.parseInt(etArray[1].getText().toString().trim())) {
                        etArray[0].setError(activity.getResources().getStringArray(R.array.etAge)[3]);
                        checkFields.set(0, false);
                    } else {
                        etArray[0].setError(null);
                        checkFields.set(0, true);
                    }
                }
                // Only when neither flag is false: save the range, show the confirmation with both
                // values and schedule its hiding. The scheduled task runs on the executor's
                // thread, so the visibility change is posted through runOnUiThread because views
                // may be changed only on the UI thread.
                if(!checkFields.contains(false)) {
                    updateRangoField(activity, etArray, emailAccount);
                    tvUpdateEdad.setText(String.format(activity.getResources().getString(R.string.tvUpdateEdad), Integer.parseInt(etArray[0].getText().toString().trim()), Integer.parseInt(etArray[1].getText().toString().trim())));
                    tvUpdateEdad.setVisibility(View.VISIBLE);
                    hideTv.schedule(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    tvUpdateEdad.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 5, TimeUnit.SECONDS);
                }
            }
        });
        etArray[1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Upper-field watcher, mirror of the lower one: its own bounds first, and an empty
                // upper field clears its flag.
                if(etArray[1].getText().toString().trim().length() > 0) {
                    if (Integer.parseInt(etArray[1].getText().toString().trim()) < limiteMin) {
                        etArray[1].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], limiteMin));
                        checkFields.set(1, false);
                    } else if (Integer.parseInt(etArray[1].getText().toString().trim()) > limiteMax) {
                        etArray[1].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[0], limiteMax));
                        checkFields.set(1, false);
                    } else {
                        etArray[1].setError(null);
                        checkFields.set(1, true);
                    }
                } else {
                    checkFields.set(1, false);
                }
                // The lower field's bounds are rechecked too, so an edit in either field refreshes
                // both error markers.
                if(etArray[0].getText().toString().trim().length() > 0) {
                    if(Integer.parseInt(etArray[0].getText().toString().trim()) < limiteMin) {
                        etArray[0].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], limiteMin));
                        checkFields.set(0, false);
                    } else if(Integer.parseInt(etArray[0].getText().toString().trim()) > limiteMax) {
                        etArray[0].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[0], limiteMax));
                        checkFields.set(0, false);
                    } else {
                        etArray[0].setError(null);
                        checkFields.set(0, true);
                    }
                }
                // Cross-field check from the upper side. Example: lower 30 and upper 25 with
                // limiteMin 18 give 25 < 30 and 30 > 18, so the upper field shows etAge[1]
                // formatted with 30 and its flag becomes false; equal values select etAge[3]. This
                // branch changes only the upper field's flag.
                if(etArray[1].getText().toString().trim().length() > 0 && etArray[0].getText().toString().trim().length() > 0) {
                   if(Integer.parseInt(etArray[1].getText().toString().trim()) < limiteMin) {
                       etArray[1].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], limiteMin));
                       checkFields.set(1, false);
                   } else if(Integer.parseInt(etArray[1].getText().toString().trim()) < Integer.parseInt(etArray[0].getText().toString().trim())
                           && Integer.parseInt(etArray[0].getText().toString().trim()) > limiteMin) {
                       etArray[1].setError(String.format(activity.getResources().getStringArray(R.array.etAge)[1], Integer.parseInt(etArray[0].getText().toString().trim())));
                       checkFields.set(1, false);
                   } else if(Integer.parseInt(etArray[1].getText().toString().trim()) == Integer.parseInt(etArray[0].getText().toString().trim())) {
                       etArray[1].setError(activity.getResources().getStringArray(R.array.etAge)[3]);
                       checkFields.set(1, false);
                   } else {
                       etArray[1].setError(null);
                       checkFields.set(1, true);
                   }
                }
                // Same save-and-confirm step as the lower watcher, entered when both flags are
                // true.
                if(!checkFields.contains(false)) {
                    updateRangoField(activity, etArray, emailAccount);
                    tvUpdateEdad.setText(String.format(activity.getResources().getString(R.string.tvUpdateEdad), Integer.parseInt(etArray[0].getText().toString().trim()), Integer.parseInt(etArray[1].getText().toString().trim())));
                    tvUpdateEdad.setVisibility(View.VISIBLE);
                    hideTv.schedule(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvUpdateEdad.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, 5, TimeUnit.SECONDS);
                }
            }
        });
    }

    //rutina para comprobar likes que tienen opción a ser entregados
    public void checkLikes(String emailDevice) {
        // Starts a new single-thread scheduler that runs the check at once and then every 60
        // seconds. Each run reads the device record and, for every name in likeOut that also
        // appears in likeIn, looks for a record with that nombreUsuario not yet in
        // listaNotificados; for each such record it shows the match dialog, creates the
        // conversation and stores the name as notified.
        checkLikesService = Executors.newSingleThreadScheduledExecutor();
        checkLikesService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // One map per run, shared by every match found in that run; each put stores the
                // same listaNotificados list under the same key.
                Map<String, Object> mapNotificados = new HashMap<>();
                db = FirebaseFirestore.getInstance();
                db.collection("Fichas").document(emailDevice).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Ficha fichaDevice = documentSnapshot.toObject(Ficha.class);
                        // Without a likeOut list there are no outgoing likes to pair, so the run
                        // ends here.
                        if(fichaDevice.likeOut != null) {
                            for (String deviceLikeOut : fichaDevice.likeOut) {
                                // A name counts as a mutual match only when it is both liked by
                                // this user (likeOut) and has liked this user (likeIn).
                                if (fichaDevice.likeIn != null && fichaDevice.likeIn.contains(deviceLikeOut)) {
                                    // The whole Fichas collection is read once per mutual name to
                                    // find that name's full record, since likeOut and likeIn hold
                                    // names and not documents.
                                    db.collection("Fichas").get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                        @Override
                                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                            List<Ficha> mLikeList = queryDocumentSnapshots.toObjects(Ficha.class);
                                            List<String> listaNotificados;
                                            // An absent listaNotificados starts as an empty list
                                            // in this callback; names added to it reach Firestore
                                            // through the merge below.
                                            if(fichaDevice.listaNotificados == null) {
                                                listaNotificados = new ArrayList<>();
                                            } else {
                                                listaNotificados = fichaDevice.listaNotificados;
                                            }
                                            for (Ficha ficha : mLikeList) {
                                                // The listaNotificados check stops a match from
                                                // being announced twice: once the merge below has
                                                // stored the name, later 60-second runs find it
                                                // already listed and skip it.
                                                if (ficha.nombreUsuario.equals(deviceLikeOut) && !listaNotificados.contains(deviceLikeOut)) {
                                                        listaNotificados.add(deviceLikeOut);
                                                        mapNotificados.put("listaNotificados", listaNotificados);
                                                        // dialogMatch reads the instance fields mContext and
                                                        // activity, so it runs on this activity instance.
                                                        dialogMatch(ficha);
                                                        // addConversacionS touches only Firestore and its
                                                        // own db field, so a freshly created instance can
                                                        // run it; it receives this instance's emailAccount
                                                        // as the device email.
                                                        new Buscar_v2().addConversacionS(emailAccount, ficha.email);
                                                        // Merge write that replaces only listaNotificados on
                                                        // the device record.
                                                        db.collection("Fichas").document(emailDevice).set(mapNotificados, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void unused) {

                                                            }
                                                        });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    //rutina para comprobar avisos
    public void checkNotices(TextView tvPanelUsuario, Activity activity, Context mContext, String emailAccount) {
        // Keeps the notice area in step with the device record through a live listener, so the
        // texts update on every change to the record. Nothing happens when emailAccount is null.
        if (emailAccount != null) {
            // The animator is created once per call and shared by every event of the listener
            // below.
            ValueAnimator colorAnimator = animateColorTextView(tvPanelUsuario, 1000, activity);
            // These views are looked up in the given activity and may be null when its layout
            // lacks them; whether llNoUbication is null decides which of the two layout variants
            // the branches below treat the screen as.
            LinearLayout llBloqueVerify = activity.findViewById(R.id.llBloqueVerify);
            TextView tvNoUbication = activity.findViewById(R.id.tvNoUbication);
            Button btnNoUbication = activity.findViewById(R.id.btnNoUbication);
            LinearLayout llNoUbication = activity.findViewById(R.id.llNoUbication);
            db = FirebaseFirestore.getInstance();
            // An error event delivers a null snapshot, and a missing document gives exists() ==
            // false; in both cases the event is ignored.
            db.collection("Fichas").document(emailAccount).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                    if(documentSnapshot != null) {
                        if (documentSnapshot.exists()) {
                            Ficha fichaDevice = documentSnapshot.toObject(Ficha.class);
                            // A location counts as missing when both coordinates are exactly 0 or
                            // when the place name is null; getCurrentLocation writes all three
                            // fields together.
                            boolean mensajeUbicacion = ((fichaDevice.latitud == 0 && fichaDevice.longitud == 0) || (fichaDevice.ubicacion == null));
                            boolean estadoFicha = fichaDevice.estadoFicha == 0;
                            // Three cases: both conditions hold, exactly one holds, or neither
                            // holds. Example: latitud 0, longitud 0 and estadoFicha 0 enter this
                            // first branch and format the text with 2.
                            if (mensajeUbicacion && estadoFicha) {
                                //debes completar ficha pulsando Buscar y dar permiso de ubicación
                                tvPanelUsuario.setText(String.format(mContext.getResources()
                                        .getString(R.string.tvHowToAvisos), 2));
                                // The colour animation starts only on the layout without
                                // llNoUbication, and only once, because an infinitely repeating
                                // animator keeps isStarted() true after its first start.
                                if (!colorAnimator.isStarted() && llNoUbication == null) {
                                    colorAnimator.start();
                                }
                                // On layouts that have them, the verify block and the location
                                // block are both shown in this case.
                                if (llBloqueVerify != null) {
                                    llBloqueVerify.setVisibility(View.VISIBLE);
                                }
                                if (llNoUbication != null) {
                                    //debes dar permisos de ubicación
                                    llNoUbication.setVisibility(View.VISIBLE);
                                    tvNoUbication.setText(activity.getResources().getString(R.string.tvNoUbication));
                                    btnNoUbication.setText(activity.getResources().getString(R.string.btnNoUbication));
                                }
                            } else if (mensajeUbicacion || estadoFicha) {
                                // The location is present and only estadoFicha is 0: the verify
                                // block is shown and the location block hidden, on layouts that
                                // have both.
                                if(!mensajeUbicacion) {
                                    //debes completar ficha pulsando Buscar
                                    tvPanelUsuario.setText(String.format(mContext.getResources().getString(R.string.tvHowToAviso), 1));
                                    tvPanelUsuario.setVisibility(View.VISIBLE);
                                    if(btnNoUbication != null) {
                                        btnNoUbication.setVisibility(View.VISIBLE);
                                    }
                                    if (!colorAnimator.isStarted() && llNoUbication == null) {
                                        colorAnimator.start();
                                    }
                                    if(llNoUbication != null && llBloqueVerify != null) {
                                        llNoUbication.setVisibility(View.GONE);
                                        llBloqueVerify.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    //debes dar permisos de ubicación
                                    tvPanelUsuario.setText(String.format(mContext.getResources().getString(R.string.tvHowToAviso), 1));
                                    // The location is missing and estadoFicha is not 0: the
                                    // location block is shown with its texts and the verify block
                                    // hidden.
                                    tvPanelUsuario.setVisibility(View.VISIBLE);
                                    if (!colorAnimator.isStarted() && llNoUbication == null) {
                                        colorAnimator.start();
                                    }
                                    if(llNoUbication != null && llBloqueVerify != null) {
                                        tvNoUbication.setText(activity.getResources()
                                                .getString(R.string.tvNoUbication));
                                        btnNoUbication.setText(activity.getResources()
                                                .getString(R.string.btnNoUbication));
                                        btnNoUbication.setVisibility(View.VISIBLE);
                                        llBloqueVerify.setVisibility(View.GONE);
                                        llNoUbication.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                // Neither condition holds. The layout without llNoUbication gets
                                // the default panel text back, and the other layout hides the
                                // notice views.
                                if (llNoUbication == null) {
                                    //no hay ningún aviso
                                    tvPanelUsuario.setText(mContext.getResources().getString(R.string.tvPanelUsuario));
                                } else {
                                    //ocultamos bloque textview panel usuario
                                    llNoUbication.setVisibility(View.GONE);
                                    tvPanelUsuario.setVisibility(View.GONE);
                                    if(llBloqueVerify != null) {
                                        llBloqueVerify.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    //rutina para comprobar si un campo existe en un POJO
    public void checkPOJO() {
        // Reads the device record once, using the emailAccount field that onCreate sets.
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailAccount).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // toObject is only called for an existing document, so ficha here is not null.
                if(documentSnapshot.exists()) {
                    Ficha ficha = documentSnapshot.toObject(Ficha.class);
                    // toObject leaves a field null when the document lacks it, so campoObtenido is
                    // null when the record has no likeIn field.
                    ArrayList<String> campoObtenido = ficha.likeIn;
                }
            }
        });
    }

    //rutina para comprobar estadisticas de usuario
    public void checkStats(String emailDevice, TextView[] tvRankingTexto) {
        // Fills three TextViews: index 0 with "1", index 1 with the user's position among
        // same-age, same-gender users ordered by most recent login, and index 2 with viewsFicha.
        // It needs an array with at least three elements.
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailDevice).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // Device record read once; its genero and fechaNacimiento define which bucket the
                // ranking is taken from.
                Ficha fichaDevice = documentSnapshot.toObject(Ficha.class);
                //creamos un map con la lista ordenada por edades de todos los usuarios del mismo género que el usuario
                Map<Integer, List<Ficha>> listaOrdenada = new HashMap<>();
                // A live listener, so the ranking is recomputed on every change to any record of
                // this gender. listaOrdenada is created once per call and reused across events,
                // and put replaces only the buckets for ages that have records in the current
                // snapshot.
                db.collection("Fichas").whereEqualTo("genero", fichaDevice.genero).orderBy("lastLoggedIn", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                        // Error events return before the snapshot is touched.
                        if (e != null) {
                            return;
                        }
                        List<Ficha> mFichasList = queryDocumentSnapshots.toObjects(Ficha.class);
                        //determinamos la edad para cada usuario
                        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
                        // One pass over the whole list per age from 18 to 99, 82 passes in all; a
                        // record whose age falls outside that span gets no bucket.
                        for(int edadIndex = 18; edadIndex < 100; edadIndex++) {
                            List<Ficha> listaTemporal = new ArrayList<>();
                            for (Ficha mFicha : mFichasList) {
                                mCalendar.setTimeInMillis(mFicha.fechaNacimiento);
                                if (fechaToEdad(mCalendar) == edadIndex) {
                                    listaTemporal.add(mFicha);
                                }
                            }
                            // Empty buckets are not stored, so get returns null for an age with no
                            // records.
                            if (listaTemporal.size() != 0) {
                                listaOrdenada.put(edadIndex, listaTemporal);
                            }
                        }
                        // The shared Calendar is reused for the device's own birth date to pick
                        // its bucket.
                        mCalendar.setTimeInMillis(fichaDevice.fechaNacimiento);
                        // primerResultado starts at 1 and rises by one for each record ahead of
                        // the device in its bucket. Example: a bucket ordered [A, B, device] ends
                        // the loop at 3, and the break stops counting at the device's own entry.
                        int primerResultado = 1;
                        for (Ficha ficha : listaOrdenada.get(fechaToEdad(mCalendar))) {
                            if (!ficha.nombreUsuario.equals(fichaDevice.nombreUsuario)) {
                                primerResultado++;
                            } else {
                                // Index 0 always receives "1"; only index 1 carries the computed
                                // position.
                                tvRankingTexto[0].setText(String.valueOf(1));
                                tvRankingTexto[1].setText(String.valueOf(primerResultado));
                                tvRankingTexto[2].setText(String.valueOf(fichaDevice.viewsFicha));
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    //rutina para mostrar diálogo eliminar cuenta
    public void dialogEliminarCuenta(Activity activity, Context mContext, String emailDevice) {
        // Confirmation dialog in the dialogpanel layout; only the positive button deletes
        // anything, and the negative button just closes the dialog.
        final AlertDialog.Builder builderEliminar = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.btnDialog));
        // Inflating with a null parent is needed here because the dialog, not a view group, will
        // host the layout.
        View mLayoutView = activity.getLayoutInflater().inflate(activity.getResources().getLayout(R.layout.dialogpanel), null);
        builderEliminar.setView(mLayoutView);

        TextView tvPanelTitle = mLayoutView.findViewById(R.id.tvPanelTitle);
        tvPanelTitle.setText(activity.getResources().getString(R.string.tvEliminarTitle));

        TextView tvPanelBody = mLayoutView.findViewById(R.id.tvPanelBody);
        tvPanelBody.setText(activity.getResources().getString(R.string.tvEliminarTexto));

        //rutina al hacer click en el botón Cancel Cerrar del diálogo
        builderEliminar.setNegativeButton(activity.getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //rutina al hacer click en el botón positivo Eliminar del diálogo
        builderEliminar.setPositiveButton(R.string.tvEliminarTitle, new DialogInterface.OnClickListener() {
            // The positive button starts three independent asynchronous steps without waiting for
            // any of them: deleting the user's Storage images, setting registrado to false in
            // Usuarios, and deleting the Fichas document. The Usuarios and Fichas calls use the db
            // field as it stands, so db must already be set, as onCreate does. listAll returns
            // only the files directly under that prefix; folders nested below it are not visited.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //eliminando imágenes del usuario
                FirebaseStorage.getInstance().getReference("images/" + Signup_v2.getRuta() + emailDevice + "/").listAll().addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    @Override
                    public void onSuccess(ListResult listResult) {
                        // Each file is deleted with its own request, and an empty folder produces
                        // no requests.
                        for(StorageReference item : listResult.getItems()) {
                            item.delete().addOnSuccessListener(new OnSuccessListener<Void>() {

                                @Override
                                public void onSuccess(Void unused) {

                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {

                                }
                            });
                        }
                    }
                });
                //marcando al usuario como no registrado en Usuarios
                db.collection("Usuarios").document(emailDevice).update("registrado", false).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                            }
                        });
                //borrando ficha de usuario en Fichas
                db.collection("Fichas").document(emailDevice).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(mContext, activity.getResources().getString(R.string.tvEliminarSuccess), Toast.LENGTH_LONG).show();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(mContext, activity.getResources().getString(R.string.tvEliminarError), Toast.LENGTH_LONG).show();
                            }
                        });
                //finalizamos la activity
                activity.finish();
                // finish was called just before this, straight after the requests were sent, so
                // the success or error Toast can appear after the screen has closed.
                dialog.dismiss();
            }
        });

        AlertDialog mAlertDialog = builderEliminar.create();
        mAlertDialog.show();
    }

    //rutina para mostrar diálogo ayuda
    public void dialogHowTo(Activity activity, Context mContext) {
        // Help dialog reusing the dialogpanel layout with the help title and text and a single
        // close button.
        String texto = activity.getResources().getString(R.string.tvHowToTextov2);
        // ContextThemeWrapper applies the btnDialog style to the dialog built from this context.
        final AlertDialog.Builder builderAyuda = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.btnDialog));
        View mLayoutView = activity.getLayoutInflater().inflate(activity.getResources().getLayout(R.layout.dialogpanel), null);
        builderAyuda.setView(mLayoutView);

        TextView tvPanelTitle = mLayoutView.findViewById(R.id.tvPanelTitle);
        tvPanelTitle.setText(activity.getResources().getString(R.string.tvHowToTitle));

        TextView tvPanelBody = mLayoutView.findViewById(R.id.tvPanelBody);
        tvPanelBody.setText(texto);

        //rutina al hacer click en el botón Cancel Cerrar del diálogo
        builderAyuda.setNegativeButton(activity.getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // create then show; the dialog is not kept anywhere, so the close button is the way to
        // dismiss it.
        AlertDialog mAlertDialog = builderAyuda.create();
        mAlertDialog.show();
    }

    //rutina para mostrar diálogo match
    public void dialogMatch(Ficha fichaMatch) {
        // Reads the fields mContext and activity that onCreate sets, so it works only when called
        // on the running Buscar_v2 instance.
        db = FirebaseFirestore.getInstance();
        AlertDialog.Builder builderMatch = new AlertDialog.Builder(mContext);
        // The dialogmatch layout supplies the text, image, error text and both buttons looked up
        // below.
        View mLayoutView = activity.getLayoutInflater().inflate(activity.getResources().getLayout(R.layout.dialogmatch), null);

        TextView tvTextoMatch = mLayoutView.findViewById(R.id.tvTextoMatch);
        TextView tvErrorImg = mLayoutView.findViewById(R.id.tvErrorImg);
        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
        mCalendar.setTimeInMillis(fichaMatch.fechaNacimiento);
        // Age shown next to the name, computed with fechaToEdad from the match's birth date.
        int edad = fechaToEdad(mCalendar);
        tvTextoMatch.setText(String.format(getResources().getString(R.string.tvTextoMatch), fichaMatch.nombreUsuario, edad));
        //cargamos la primera imagen del usuario del match
        ImageView ivMatch = mLayoutView.findViewById(R.id.ivMatch);
        // Storage path rule: when the first image name already contains the match's email it sits
        // directly under images/, otherwise under images/<email>/. Example: "photo1.jpg" becomes
        // images/<email>/photo1.jpg. nombresImg must hold at least one name.
        FirebaseStorage.getInstance().getReference().child("images/" + (fichaMatch.nombresImg.get(0).contains(fichaMatch.email) ? "" : fichaMatch.email + "/") + fichaMatch.nombresImg.get(0))
                .getBytes(4194304).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The decoded bitmap is kept in the field so onDestroy can recycle it.
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        ivMatch.setImageBitmap(bitmap);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the image is hidden and an error naming the matched user
                        // takes its place.
                        ivMatch.setVisibility(View.GONE);
                        tvErrorImg.setVisibility(View.VISIBLE);
                        tvErrorImg.setText(String.format(mLayoutView.getResources()
                                .getString(R.string.tvErrorImg), fichaMatch.nombreUsuario));
                    }
                });
        Button btnClose = mLayoutView.findViewById(R.id.btnClose);
        Button btnChat = mLayoutView.findViewById(R.id.btnChat);

        // The dialog is created before the button listeners because both close over mAlertDialog;
        // the custom view is attached with setView just before show.
        AlertDialog mAlertDialog = builderMatch.create();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreate restarts this activity, then the chat screen is opened with the account
                // extras.
                recreate();
                Intent intent = new Intent(activity, Chat.class);
                intent.putExtra("emailAccount", emailAccount);
                intent.putExtra("nombreAccount", nombreAccount);
                intent.putExtra("accountID", accountID);
                startActivity(intent);
                mAlertDialog.dismiss();
            }
        });

        // The view is set on the created dialog rather than on the builder, which is why setView
        // comes after create.
        mAlertDialog.setView(mLayoutView);
        mAlertDialog.show();
    }

    //rutina para mostrar diálogo scroll
    public void dialogScroll(String direccionScroll, String nombreUser, String emailUser, int position) {
        // Tutorial dialog shown before a like ("Derecha") or a skip ("Izquierda"). The text and
        // the Aceptar action treat any value other than "Derecha" as a skip, while the checkbox
        // treats any value other than "Izquierda" as a like.
        AlertDialog.Builder builderMatch = new AlertDialog.Builder(mContext);
        View mLayoutView = activity.getLayoutInflater().inflate(activity.getResources().getLayout(R.layout.dialogscroll), null);

        TextView tvScrollBody = mLayoutView.findViewById(R.id.tvScrollBody);
        CheckBox cbDontShow = mLayoutView.findViewById(R.id.cbDontShow);

        // Like and skip run on a fresh instance; each of the methods it uses assigns its own db
        // before touching Firestore.
        Buscar_v2 helper = new Buscar_v2();

        // Same format string for both directions; only the direction word, the action word and the
        // name change.
        if(direccionScroll.equals("Derecha")) {
            tvScrollBody.setText(String.format(getResources().getString(R.string.tvScrollBody),
                    getResources().getString(R.string.tvScrollRight).toLowerCase(),
                    getResources().getString(R.string.tvScrollLike).toLowerCase(), nombreUser));
        } else {
            tvScrollBody.setText(String.format(getResources().getString(R.string.tvScrollBody),
                    getResources().getString(R.string.tvScrollLeft).toLowerCase(),
                    getResources().getString(R.string.tvScrollReject).toLowerCase(), nombreUser));
        }

        Button btnAceptar = mLayoutView.findViewById(R.id.btnAceptar);
        Button btnClose = mLayoutView.findViewById(R.id.btnClose);

        // The dialog is shown before its listeners are set; the listeners only react to later
        // taps, so this order changes nothing visible.
        AlertDialog mAlertDialog = builderMatch.create();

        mAlertDialog.setView(mLayoutView);
        mAlertDialog.show();

        // Each tap writes the checkbox state under the key for this direction, so unchecking it
        // brings the tutorial back. FichaFragment reads these keys to decide between this dialog
        // and acting at once.
        cbDontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same "preferencias" file that onCreate initialises and FichaFragment reads.
                SharedPreferences preferences = getSharedPreferences("preferencias", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                if(cbDontShow.isChecked()) {
                    if(direccionScroll.equals("Izquierda")) {
                        editor.putBoolean("rejectTutorial", true);
                    } else {
                        editor.putBoolean("likeTutorial", true);
                    }
                } else {
                   if(direccionScroll.equals("Izquierda")) {
                       editor.putBoolean("rejectTutorial", false);
                   } else {
                       editor.putBoolean("likeTutorial", false);
                   }
                }
                editor.apply();
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like path: one monthly like is spent first, then the like itself is sent for the
                // given position.
                if(direccionScroll.equals("Derecha")) {
                    helper.setLikesLeft("likesLeft", emailAccount);
                    helper.like(emailAccount, emailUser, activity, mBuscarPagerAdapter, position);
                } else {
                    // Skip path: records the user as ignored; no like is spent.
                    helper.ignoreFicha(emailAccount, nombreUser, activity, mBuscarPagerAdapter, position);
                }
                mAlertDialog.dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });
    }

    //rutina para borrar una cuenta
    public void eliminarCuenta(Activity activity, String emailDevice) {
        // Uses the db field as it stands, so db must already be set. The Fichas delete and the
        // Usuarios update are sent at the same time with no order between them; only success of
        // the Usuarios update closes this screen and opens Signup_v2.
        db.collection("Fichas").document(emailDevice).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
        // update fails when the Usuarios document does not exist, and in that case this screen
        // stays open.
        db.collection("Usuarios").document(emailDevice).update("registrado", false).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // finish comes before startActivity; the new screen still opens because the Intent
                // uses this instance as its context.
                activity.finish();
                Intent intent = new Intent(Buscar_v2.this, Signup_v2.class);
                startActivity(intent);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    //rutina para extraer la edad de una fecha pasada
    public int fechaToEdad(Calendar fechaNacimiento) {
        // Age in whole years from a birth date to today. Example: born 15 Aug 1990 (MONTH 7, key
        // 715), today 3 Mar 2024 (MONTH 2, key 203): 2024 − 1990 = 34, and 203 < 715 gives 33. On
        // the birthday itself the keys are equal and the full difference is returned.
        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
        int edad = mCalendar.get(Calendar.YEAR) - fechaNacimiento.get(Calendar.YEAR);
        // month × 100 + day keeps calendar order because a day is at most 31, below 100;
        // Calendar.MONTH is zero-based on both sides, so the offset cancels out.
        if((mCalendar.get(Calendar.MONTH) * 100 + mCalendar.get(Calendar.DAY_OF_MONTH) < fechaNacimiento.get(Calendar.MONTH) * 100 + fechaNacimiento.get(Calendar.DAY_OF_MONTH))) {
            return edad - 1;
        } else {
            return edad;
        }
    }

    //CallBack para fetchDatos()
    public interface FichasCallBack {
        /**
         * Receives the filtered list of records; it may be empty.
         */
        void onCallBack(List<Ficha> list);
    }

    //rutina para traer todas las fichas de usuarios y almacenarlas en memoria
    public void fetchDatos(FichasCallBack fetchDatosCallBack, Ficha fichaDevice, int limiteAnnos, Activity activity) {
        // Live query for records with estadoFicha 1 and the searched gender, youngest first. It
        // drops records the device has ignored or liked, then keeps those older than a minimum age
        // derived from limiteAnnos and the device's birth date.
        tvNoResults = activity.findViewById(R.id.tvNoResults);
        mViewPager = activity.findViewById(R.id.pager);
        llNoResults = activity.findViewById(R.id.llNoResults);
        // Both lists are created once per call, outside the listener, so later snapshot events add
        // to the same lists.
        List<Ficha> mFichasList0 = new ArrayList<>();
        List<Ficha> mFichasList = new ArrayList<>();
        // Example: limiteAnnos 5 gives 5 × 365 days in milliseconds, 157,680,000,000.
        long milisAnnos = yearsToMilis(limiteAnnos);
        // The cut-off date lies limiteAnnos years before the device's birth, so its age is the
        // device's age plus about limiteAnnos, shifted by the leap days yearsToMilis ignores.
        long fechaLimite = fichaDevice.fechaNacimiento - milisAnnos;
        // A device with genero 1 searches for generoDevice 0, its initial value, and any other
        // value searches for 1.
        if(fichaDevice.genero != 1) {
            generoDevice = 1;
        }
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").whereEqualTo("estadoFicha", 1).whereEqualTo("genero", generoDevice)
                .orderBy("fechaNacimiento", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                        // A null snapshot, which is what an error delivers, or an empty one skips
                        // everything, including the callback.
                        if(queryDocumentSnapshots != null && !queryDocumentSnapshots.isEmpty()) {
                            //descartamos las fichas ya ignoradas o con like
                            List<Ficha> mFichaList = queryDocumentSnapshots.toObjects(Ficha.class);
                        // Records named in fichaIgnorada or likeOut are skipped; a null list
                        // excludes nothing.
                        for (Ficha ficha : mFichaList) {
                            if (fichaDevice.fichaIgnorada == null || !fichaDevice.fichaIgnorada.contains(ficha.nombreUsuario)) {
                                if (fichaDevice.likeOut == null || !fichaDevice.likeOut.contains(ficha.nombreUsuario)) {
                                    mFichasList0.add(ficha);
                                }
                            }
                        }
                        for (Ficha ficha : mFichasList0) {
                            //creamos las fechas límite
                            Calendar fechaLimiteMinima = Calendar.getInstance(Locale.getDefault());
                            fechaLimiteMinima.setTimeInMillis(fechaLimite);
                            Calendar edadMax = Calendar.getInstance(Locale.getDefault());
                            edadMax.setTimeInMillis(ficha.fechaNacimiento);
                            int edadMin;
                            // The minimum age never goes below 18.
                            if (fechaToEdad(fechaLimiteMinima) < 18) {
                                edadMin = 18;
                            } else {
                                edadMin = fechaToEdad(fechaLimiteMinima);
                            }
                            // Strictly greater: with edadMin 35, a 35-year-old is excluded and a
                            // 36-year-old kept.
                            if (fechaToEdad(edadMax) > edadMin) {
                                mFichasList.add(ficha);
                            }
                        }
                        // An empty result shows the no-results panel with the device's place name
                        // and hides the pager; the callback still receives the empty list.
                        if (mFichasList.size() == 0) {
                                llNoResults.setVisibility(View.VISIBLE);
                                tvNoResults.setVisibility(View.VISIBLE);
                                tvNoResults.setText(String.format(activity.getResources().getString(R.string.tvNoResults),
                                        fichaDevice.ubicacion));
                                mViewPager.setVisibility(View.GONE);
                        }
                        fetchDatosCallBack.onCallBack(mFichasList);
                        }
                    }
                });
    }

    //rutina para traer las fichas agrupadas por edad dentro del rango elegido
    public void fetchDatosOrden(FichasCallBack fetchDatosCallBack, Ficha fichaDevice, int rangoMinimo, Activity activity) {
        // One-time query for records with estadoFicha 1 and the searched gender, newest login
        // first. It groups them by age from 18 to 99, skipping ignored and liked names, then joins
        // the buckets from the lower to the upper saved age. The result runs from youngest to
        // oldest and, within one age, from most recent login. Example: range [25, 27] with buckets
        // 25:[A] and 27:[B, C] gives [A, B, C].
        tvNoResults = activity.findViewById(R.id.tvNoResults);
        mViewPager = activity.findViewById(R.id.pager);
        llNoResults = activity.findViewById(R.id.llNoResults);
        // Created once per call and filled once, because this query uses get() and not a listener.
        List<Ficha> mFichasList = new ArrayList<>();
        // Saved age range from the device record; it may be null or incomplete, which the fallback
        // below handles.
        List<Integer> rangoEdad = fichaDevice.rangoEdad;
        Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
        mCalendar.setTimeInMillis(fichaDevice.fechaNacimiento);
        int edadDevice = fechaToEdad(mCalendar);
        // Same gender rule as fetchDatos: genero 1 searches for 0 and any other value for 1.
        if(fichaDevice.genero != 1) {
            generoDevice = 1;
        }
        db = FirebaseFirestore.getInstance();
        Map<Integer, List<Ficha>> listaOrdenada = new HashMap<>();
        // Firestore leaves documents without lastLoggedIn out of a query ordered by that field, so
        // such records never appear.
        db.collection("Fichas").whereEqualTo("estadoFicha", 1).whereEqualTo("genero", generoDevice)
                .orderBy("lastLoggedIn", Query.Direction.DESCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if(task.isComplete()) {
                            // Converts the query result to records once; the age loop below works
                            // on this list.
                            List<Ficha> mFichaList = task.getResult().toObjects(Ficha.class);
                            //determinamos la edad para cada usuario
                            for(int edadIndex = 18; edadIndex < 100; edadIndex++) {
                                // Per-age bucket, built in the query's lastLoggedIn order so the
                                // ordering inside each age is kept.
                                List<Ficha> listaTemporal = new ArrayList<>();
                                for (Ficha ficha : mFichaList) {
                                    // The ignored and liked checks repeat for every age pass; a
                                    // null list excludes nothing.
                                    if (fichaDevice.fichaIgnorada == null || !fichaDevice.fichaIgnorada.contains(ficha.nombreUsuario)) {
                                        if (fichaDevice.likeOut == null || !fichaDevice.likeOut.contains(ficha.nombreUsuario)) {
                                            // The age of each record is recomputed on each of the
                                            // 82 passes.
                                            Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
                                            mCalendar.setTimeInMillis(ficha.fechaNacimiento);
                                            if(fechaToEdad(mCalendar) == edadIndex) {
                                                listaTemporal.add(ficha);
                                            }
                                        }
                                    }
                                }
                                // Only non-empty buckets go into the map.
                                if (listaTemporal.size() != 0) {
                                    listaOrdenada.put(edadIndex, listaTemporal);
                                }
                            }
                            int limiteMin;
                            int limiteMax;
                            // With no range, fewer than two values or a null value, the whole span
                            // 18 to 99 is used.
                            if(rangoEdad == null || rangoEdad.size() < 2 || rangoEdad.get(0) == null || rangoEdad.get(1) == null) {
                                limiteMin = 18;
                                limiteMax = 99;
                            } else {
                                limiteMin = rangoEdad.get(0);
                                limiteMax = rangoEdad.get(1);
                            }
                            // Both bounds are inclusive, and ages with no bucket are skipped.
                            for (int edadIndex = limiteMin; edadIndex <= limiteMax; edadIndex++) {
                                if(listaOrdenada.get(edadIndex) != null) {
                                    List <Ficha> listaTemporal = listaOrdenada.get(edadIndex);
                                    mFichasList.addAll(listaTemporal);
                                }
                            }
                            // Same empty handling as fetchDatos: no-results panel with the place
                            // name, pager hidden, callback still called.
                            if(mFichasList.size() == 0) {
                                //la lista está vacía y se debe mostrar un aviso
                                llNoResults.setVisibility(View.VISIBLE);
                                tvNoResults.setVisibility(View.VISIBLE);
                                tvNoResults.setText(String.format(activity.getResources()
                                        .getString(R.string.tvNoResults), fichaDevice.ubicacion));
                                mViewPager.setVisibility(View.GONE);
                            }
                            // The callback receives the joined list, empty or not.
                            fetchDatosCallBack.onCallBack(mFichasList);
                        }
                    }
                });
    }

    //rutina para obtener la ubicación
    public void getCurrentLocation(Activity activity, Button btnNoUbication, String emailAccount) {
        // Takes the last known device location, turns it into a place name and writes longitud,
        // latitud and ubicacion to the device record, then confirms with a Toast, hides the button
        // and hides the location block 50 seconds later. A null location or a geocoder IOException
        // shows an error text in tvNoUbication instead.
        tvNoUbication = activity.findViewById(R.id.tvNoUbication);
        llNoUbication = activity.findViewById(R.id.llNoUbication);
        db = FirebaseFirestore.getInstance();
        // The coordinates are reset before the request so a failed lookup does not leave values
        // from an earlier call.
        latitud = 0;
        longitud = 0;
        // A one-element array lets the anonymous listener assign the place name, because captured
        // locals must be effectively final.
        final String[] mUbicacion = {null};

        // Passing the activity scopes the listener to its lifecycle, so it is removed when the
        // activity stops. getLastLocation returns null when no location is cached.
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A null location skips the geocoding and the Firestore write and shows the error
                // text.
                if(location != null) {
                    latitud = location.getLatitude();
                    longitud = location.getLongitude();
                    Activity mActivity = activity;

                    //para obtener información sobre la ciudad
                    Geocoder mGeocoder = new Geocoder(mActivity, Locale.getDefault());
                    // The geocoder runs synchronously inside this success callback and may throw
                    // IOException when the lookup fails.
                    List<Address> direcs;

                    try {
                        // At most one address is requested; an empty or null result skips the
                        // write without showing an error.
                        direcs = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if(direcs != null) {
                            if(direcs.size() > 0) {
                                String provincia = direcs.get(0).getLocality(); //para obtener la localidad
                                String nombrePoblacion = direcs.get(0).getSubAdminArea(); //para obtener el área administrativa
                                String nombrePais = direcs.get(0).getCountryName(); //para obtener el país
                                String nombreCalle = direcs.get(0).getAddressLine(0); //para obtener calle
                                String codigoPostal = direcs.get(0).getPostalCode(); //para obtener código postal si está disponible
                                // The stored name is the sub-admin area followed by the country in
                                // parentheses; a null part is rendered as the text "null" by
                                // string concatenation.
                                mUbicacion[0] = nombrePoblacion + " (" + nombrePais + ")";
                                //actualizando ubicacion del usuario con la nueva ubicacion
                                Map<String, Object> mMap = new HashMap<>();
                                // The three fields are written together in one update, which fails
                                // when the record does not exist.
                                mMap.put("longitud", longitud);
                                mMap.put("latitud", latitud);
                                mMap.put("ubicacion", String.valueOf(mUbicacion[0]));
                                db.collection("Fichas").document(emailAccount).update(mMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {

                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                });

                                // The Toast and the hidden button follow right after the write is
                                // sent, without waiting for it.
                                Toast.makeText(activity, String.format(activity.getResources().getString(R.string.tvEstadoUbicacion), mUbicacion[0]), Toast.LENGTH_LONG).show();
                                btnNoUbication.setVisibility(View.GONE);
                                // A separate single-thread scheduler per call, used only for the
                                // 50-second delay.
                                ScheduledExecutorService hideLlayout = Executors.newSingleThreadScheduledExecutor();
                                hideLlayout.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                llNoUbication.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }, 50, TimeUnit.SECONDS);
                                // shutdown does not cancel the task already scheduled: by default
                                // a ScheduledThreadPoolExecutor still runs delayed tasks after
                                // shutdown, so the block is still hidden 50 seconds later and the
                                // thread ends afterwards.
                                hideLlayout.shutdown();
                            }
                        }
                    } catch (IOException e) {
                        // Geocoder failure: the coordinates are kept in the fields but nothing is
                        // written to Firestore.
                        tvNoUbication.setText(activity.getResources().getString(R.string.tvEstadoUbicacionError));
                    }
                } else {
                    tvNoUbication.setText(activity.getResources().getString(R.string.tvEstadoUbicacionError));
                }
            }
        });
    }

    //CallBack para getFichaDevice()
    public interface FichaDeviceCallBack {
        /**
         * Receives the device record each time it changes; it is never null.
         */
        void onCallBack(Ficha fichaDevice);
    }

    //rutina para obtener la ficha del usuario conectado
    public void getFichaDevice(FichaDeviceCallBack getFichaDeviceCallBack, String emailAccount) {
        // A live listener, so the callback fires again on every change to the record; in onCreate
        // that reruns the counters, the search and the countdown branch each time. It uses the db
        // field as it stands, so db must be set first.
        db.collection("Fichas").document(emailAccount).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                // Error events end here without calling back.
                if (e != null) {
                    return;
                }
                // A missing document converts to null and is skipped, so the callback only sees
                // existing records.
                if (documentSnapshot.toObject(Ficha.class) != null) {
                    getFichaDeviceCallBack.onCallBack(documentSnapshot.toObject(Ficha.class));
                }
            }
        });
    }

    //CallBack para getLikesLeft()
    public interface LikesLeftCallBack {
        /**
         * Receives the like count stored for the current month.
         */
        void onCallBack(long likesLeft);
    }

    //rutina para obtener los likes restantes del mes actual
    public void getLikesLeft(LikesLeftCallBack likesLeftCallBack, Activity activity, String fieldDB, TextView tv, String emailAccount) {
        // The field named by fieldDB is a map keyed by month index as text; Calendar.MONTH is
        // zero-based, so January is "0" and December "11".
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailAccount).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // The field is read as a map of month keys to counts; Firestore returns whole
                // numbers as Long, which is why the value below is cast to long.
                Map<String, Object> mLikesLeftMap = (HashMap<String, Object>) documentSnapshot.get(fieldDB);
                // The callback gets the current month's count.
                likesLeftCallBack.onCallBack((long) mLikesLeftMap.get(Integer.toString(month)));
                // tv is touched only for "removeLikesLeft", so callers passing another field name
                // may pass null for tv, as FichaFragment does with "likesLeft".
                if(fieldDB.equals("removeLikesLeft")) {
                    tv.setText(activity.getResources().getString(R.string.tvLikesOut));
                }
            }
        });
    }

    //rutina para ignorar una ficha
    public void ignoreFicha(String emailDevice, String nombreUsuario, Activity activity, BuscarPagerAdapter mBuscarPagerAdapter, int position) {
        // Reads the device record once and hands the result to IgnoreFichaListener together with
        // this instance, the skipped name, the adapter, an empty map, the device email, the
        // activity and the page position.
        db = FirebaseFirestore.getInstance();
        HashMap<String, Object> mapIgnore = new HashMap<>();
        // db must be reassigned above because this method is also called on helper instances
        // created with new.
        db.collection("Fichas").document(emailDevice).get().addOnCompleteListener(new IgnoreFichaListener(this, nombreUsuario, mBuscarPagerAdapter, mapIgnore, emailDevice, activity, position));
    }

    //rutina para convertir un int a String para los motivos de rechazo
    public String intToRefusedString(int refusedReason) {
        // Maps a refusal code to its text: 1 gives refusedReasons[0], 2 gives refusedReasons[1],
        // and any other value gives an empty string.
        String tdo = "";
        // The switch has no default, so unknown codes keep the empty string assigned above.
        switch(refusedReason) {
            case 1:
                tdo = getResources().getStringArray(R.array.refusedReasons)[0];
                break;
            case 2:
                tdo = getResources().getStringArray(R.array.refusedReasons)[1];
                break;
        }
        return tdo;
    }

    //rutina para dar un like a un usuario
    public void like(String emailDevice, String emailUsuario, Activity activity, BuscarPagerAdapter mBuscarPagerAdapter, int position) {
        // Reads the device record and hands it to LikeFichaListener along with this instance, the
        // liked email, the adapter, an empty map, the device email, the activity, the month index
        // and the page position.
        Calendar cal = Calendar.getInstance();
        // Zero-based month index taken when like is called, not when the record arrives.
        int month = cal.get(Calendar.MONTH);
        HashMap<String, Object> mapLikeIn = new HashMap<>();
        // db is set here because like also runs on helper instances.
        db = FirebaseFirestore.getInstance();
        //capturamos fichaDevice para insertar tus likes
        db.collection("Fichas").document(emailDevice).get().addOnCompleteListener(new LikeFichaListener(this, emailUsuario, mBuscarPagerAdapter, mapLikeIn, emailDevice, activity, month, position));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.buscar);

        //cargamos datos desde Intent
        emailAccount = getIntent().getStringExtra("emailAccount");
        // Each extra may be missing, leaving the field null; the emailAccount null case is guarded
        // for updateLastLoggedIn and inside checkNotices.
        accountID = getIntent().getStringExtra("accountID");
        nombreAccount = getIntent().getStringExtra("nombreAccount");
        // mContext and activity point at this instance; dialogMatch and dialogScroll depend on
        // them being set here.
        mContext = this;
        activity = this;
        // Fresco must be initialised before any SimpleDraweeView is inflated; the pages that
        // contain one are created later, once an adapter is set.
        Fresco.initialize(this);

        //enlazamos los elementos en pantalla
        mViewPager = findViewById(R.id.pager);
        // These references are also replaced later by fetchDatos, fetchDatosOrden and
        // getCurrentLocation with lookups in the activity they receive.
        tvNoResults = findViewById(R.id.tvNoResults);
        llNoResults = findViewById(R.id.llNoResults);
        llConversacionesActivas = findViewById(R.id.llConversacionesActivas);
        llNoUbication = findViewById(R.id.llNoUbication);
        tvPanelUsuario = findViewById(R.id.tvPanelUsuario);
        tvPendingContactos = findViewById(R.id.tvPendingContactos);
        tvConversacionesActivas = findViewById(R.id.tvConversacionesActivas);
        tvNoUbication = findViewById(R.id.tvNoUbication);

        // Sets db for the methods that use the field without assigning it themselves, such as
        // getFichaDevice and eliminarCuenta.
        db = FirebaseFirestore.getInstance();

        // Swiping is turned off, so pages change only through code, after a like or a skip.
        mViewPager.setUserInputEnabled(false);
        // Two pages on each side are created ahead of time, so their FichaFragment views, and the
        // view counts those views record, are produced before the user reaches them.
        mViewPager.setOffscreenPageLimit(2);

        // The tutorial flags live in the "preferencias" file shared with dialogScroll and
        // FichaFragment.
        SharedPreferences preferences = getSharedPreferences("preferencias", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Defaults are written only on first run, when neither key exists; false means the
        // tutorial dialog will be shown.
        if(!preferences.contains("rejectTutorial") && !preferences.contains("likeTutorial")) {
            editor.putBoolean("rejectTutorial", false);
            editor.putBoolean("likeTutorial", false);
            editor.apply();
        }
        // The login timestamp is only written when an account email arrived with the Intent.
        if(emailAccount != null) {
            updateLastLoggedIn();
        }

        //llamamos a la rutina de avisos
        checkNotices(tvPanelUsuario, activity, mContext, emailAccount);

        // Set after checkNotices, whose listener fires later and can overwrite this text.
        tvPanelUsuario.setText(getResources().getString(R.string.tvPanelUsuario));
        tvPanelUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //lanzando PanelUsuario desde Buscar
                activity.finish();
                // This screen is finished before PanelUsuario opens, passing the same three
                // account extras.
                Intent intent = new Intent(Buscar_v2.this, PanelUsuario.class);
                intent.putExtra("emailAccount", emailAccount);
                intent.putExtra("nombreAccount", nombreAccount);
                intent.putExtra("accountID", accountID);
                startActivity(intent);
            }
        });

        // Asks Firebase Messaging for the current token; on success it is passed to onNewToken on
        // a CloudMessagingService built with emailAccount.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if(task.isSuccessful()) {
                    String token = task.getResult();
                    CloudMessagingService messagingService = new CloudMessagingService(emailAccount);
                    messagingService.onNewToken(token);
                }
            }
        });

        //comprobación periódica (cada 60 segundos) de likes a entregar
        checkLikes(emailAccount);

        // Runs on every change to the device record, so the counters, the pager and the countdown
        // below can run more than once.
        getFichaDevice(new FichaDeviceCallBack() {
            @Override
            public void onCallBack(Ficha fichaDevice) {
                //rutina de conteo de contactos pendientes y chats activos
                numConversaciones(new ConversacionesCallBack() {
                    @Override
                    public void onCallBack(int[] pending) {
                        // pending[0] is the pending-contact count and pending[1] the
                        // active-conversation count.
                        pendingContacts = pending[0];
                        // Plural and singular texts are chosen by count: more than 1 uses the
                        // plural string, exactly 1 the singular.
                        if (pending[0] != 0) {
                            if(pending[0] > 1) {
                                tvPendingContactos.setText(String.format(mContext.getResources().getString(R.string.tvAvisoPendingContactos), pending[0]));
                            } else {
                                tvPendingContactos.setText(String.format(mContext.getResources().getString(R.string.tvAvisoPendingContacto), pending[0]));
                            }
                            // The flag is raised once and never cleared.
                            if(!dialogShownOnce) {
                                dialogShownOnce = true;
                            }
                            // The row is shown when either count is nonzero.
                            llConversacionesActivas.setVisibility(View.VISIBLE);
                        } else {
                            // A zero count hides its TextView, and setLayoutWeight below gives its
                            // share of space to the visible ones.
                            tvPendingContactos.setVisibility(View.GONE);
                        }
                        if (pending[1] != 0) {
                            if(pending[1] > 1) {
                                tvConversacionesActivas.setText(String.format(mContext.getResources().getString(R.string.tvAvisoConversaciones), pending[1]));
                            } else {
                                tvConversacionesActivas.setText(String.format(mContext.getResources().getString(R.string.tvAvisoConversacion), pending[1]));
                            }
                            llConversacionesActivas.setVisibility(View.VISIBLE);
                        } else {
                            tvConversacionesActivas.setVisibility(View.GONE);
                        }
                        // Runs after the visibility changes so the weights are shared only among
                        // the TextViews left visible.
                        setLayoutWeight(llConversacionesActivas);
                    }
                }, fichaDevice.email);
                //si el usuario no está rechazado cargamos el ViewPager normalmente
                if(fichaDevice.estadoFicha != 2) {
                    // Any estadoFicha other than 2 loads the search results.
                    fetchDatosOrden(new FichasCallBack() {
                        @Override
                        public void onCallBack(List<Ficha> list) {
                            // An empty list only sets the text; fetchDatosOrden has already shown
                            // the no-results panel.
                            if(list.size() == 0) {
                                tvNoResults.setText(String.format(getResources().getString(R.string.tvNoResults), fichaDevice.ubicacion));
                            } else {
                                //creamos el adaptador con las fichas obtenidas
                                mBuscarPagerAdapter = new BuscarPagerAdapter(getSupportFragmentManager(), getLifecycle(), list);
                                // A new adapter replaces the static field each time the callback
                                // runs, so pages created from then on get the latest adapter.
                                mViewPager.setAdapter(mBuscarPagerAdapter);
                                mViewPager.setVisibility(View.VISIBLE);
                            }
                        }
                    }, fichaDevice, rangoMinimo, activity);
                } else {
                    // estadoFicha 2: the pager is hidden and the refusal text shows the reason and
                    // the seconds left.
                    llNoResults.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.GONE);
                    tvNoResults.setText(String.format(getResources().getString(R.string.tvRefusedSignup),
                            intToRefusedString(fichaDevice.refusedReason), countdownTimer));
                    // Countdown on its own scheduler. Example: the text first shows 30; the first
                    // tick runs at once and shows 29, and 29 seconds later the value reaches 0,
                    // which deletes the account and stops both schedulers.
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

                    // Zero initial delay and a one-second period.
                    executor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            // The tick runs on the executor's thread, so the text change is posted
                            // to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Pre-decrement: the counter is lowered before it is shown.
                                    tvNoResults.setText(String.format(getResources().getString(R.string.tvRefusedSignup),
                                            intToRefusedString(fichaDevice.refusedReason), --countdownTimer));
                                    // At 0 the account is deleted and both schedulers are stopped,
                                    // so no further ticks or like checks run.
                                    if(countdownTimer == 0) {
                                        eliminarCuenta(activity, emailAccount);
                                        executor.shutdownNow();
                                        checkLikesService.shutdownNow();
                                    }
                                }
                            });
                        }
                    }, 0,1, TimeUnit.SECONDS);
                }
            }
        }, emailAccount);

        // Opens the chat screen with the account extras; unlike the panel link, this screen stays
        // open.
        tvConversacionesActivas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //lanzando Chat desde Buscar
                Intent intent = new Intent(mContext, Chat.class);
                intent.putExtra("emailAccount", emailAccount);
                intent.putExtra("nombreAccount", nombreAccount);
                intent.putExtra("accountID", accountID);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The parent teardown runs first, then the bitmap and the like-check scheduler are
        // released.
        super.onDestroy();
        // The bitmap is recycled only once; clearing the reference prevents reuse of a recycled
        // bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            //liberamos la memoria del Bitmap y eliminamos la instancia
            bitmap.recycle();
            bitmap = null;
        }
        // The scheduler is null when checkLikes never ran; shutdownNow also interrupts a run in
        // progress.
        if(checkLikesService != null) {
            checkLikesService.shutdownNow();
        }
    }

    /**
     * Only delegates to the parent; no extra state is restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only the parent's state is saved, so fields such as countdownTimer start again from their
     * initial values when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    //rutina para ajustar el espacio de textviews hijos de un LinearLayout
    public void setLayoutWeight(LinearLayout mLinearLayout) {
        // Shares the layout's weightSum equally among its visible children. Every child must be a
        // TextView, because each one is cast. Example: weightSum 2 with one visible child gives it
        // 2.0; with two visible children each gets 1.0.
        int i;
        List<TextView> tvViews = new ArrayList<>();
        List<LinearLayout.LayoutParams> tvParams = new ArrayList<>();
        // The number of children, visible or not.
        int totalSpecialRows = mLinearLayout.getChildCount();
        // The layout's weightSum is the amount that is divided.
        float totalWeight = mLinearLayout.getWeightSum();
        //creamos una lista con los textview con visibilidad visible y sus params
        for (i = 0; i < totalSpecialRows; i++) {
            // Hidden children are skipped and keep whatever weight they had.
            TextView tv = (TextView) mLinearLayout.getChildAt(i);
            if(tv.getVisibility() == View.VISIBLE) {
                tvViews.add(tv);
                tvParams.add((LinearLayout.LayoutParams) tv.getLayoutParams());
            }
        }
        // With no visible child the loop below does not run, so there is no division by zero.
        int visibleTextViews = tvViews.size();
        //repartimos el peso entre todos los textview visibles
        i = 0;
        for (TextView tv : tvViews) {
            // Float division, so odd splits keep their fractions, e.g. 2 shared by 3 gives about
            // 0.667 each.
            tvParams.get(i).weight = (totalWeight/visibleTextViews);
            tv.setLayoutParams(tvParams.get(i));
            i++;
        }
    }

    //rutina para restar un like mensual
    public void setLikesLeft(String fieldDB, String emailAccount) {
        // Reads the map under fieldDB, lowers the current month's count by one and merges the map
        // back. Example: month index 2 with 5 left writes 4 under key "2".
        HashMap<String, Object> likesLeftArray = new HashMap<>();
        Calendar cal = Calendar.getInstance();
        // Zero-based month index used as the map key.
        int month = cal.get(Calendar.MONTH);
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailAccount).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                Map<String, Object> mLikesLeftMap = (HashMap<String, Object>) documentSnapshot.get(fieldDB);
                // Stored in the instance field, not in a local.
                numLikesLeft = (long) mLikesLeftMap.get(Integer.toString(month));
                // A count of 0 is left untouched, so the stored value never drops below 0.
                if(numLikesLeft != 0) {
                    numLikesLeft = numLikesLeft - 1;
                    mLikesLeftMap.put(Integer.toString(month), numLikesLeft);
                    likesLeftArray.put(fieldDB, mLikesLeftMap);
                    // The merge writes the whole map under fieldDB, so every other month's entry
                    // is written back with the value just read.
                    db.collection("Fichas").document(emailAccount).set(likesLeftArray, SetOptions.merge());
                }
            }
        });
    }

    //rutina para habilitar y deshabilitar el botón ajustes edades
    public void setRangoEdad(Activity activity, EditText[] etArray, Button[] btnArray, String emailAccount) {
        // Prepares the age-range controls from the device record: it computes edadDevice, resets
        // the limits to 18 and 99, colours the buttons from rangoSelect, hides the button whose
        // range would be too narrow, fills the fields from the saved range, wires both buttons and
        // finally installs the field watchers.
        db = FirebaseFirestore.getInstance();
        db.collection("Fichas").document(emailAccount).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // The device record supplies fechaNacimiento, rangoSelect and rangoEdad.
                Ficha ficha = documentSnapshot.toObject(Ficha.class);
                Calendar fechaNacimiento = Calendar.getInstance(Locale.getDefault());
                fechaNacimiento.setTimeInMillis(ficha.fechaNacimiento);
                // The age stored here is what both range buttons build their limits from.
                edadDevice = fechaToEdad(fechaNacimiento);
                boolean rangoSelect = ficha.rangoSelect;
                List<Integer> rangoEdad = ficha.rangoEdad;
                // The limits start at the full span before the branches below may narrow them.
                limiteMin = 18;
                limiteMax = 99;
                // rangoSelect true highlights the younger button in grey and white; false
                // highlights the older button.
                if(rangoSelect) {
                    //rango seleccionado menor
                    btnArray[0].setBackgroundColor(Color.GRAY);
                    btnArray[0].setTextColor(Color.WHITE);
                    btnArray[1].setBackgroundColor(Color.WHITE);
                    btnArray[1].setTextColor(Color.BLACK);
                } else { //rango seleccionado mayor
                    btnArray[0].setBackgroundColor(Color.WHITE);
                    btnArray[0].setTextColor(Color.BLACK);
                    btnArray[1].setBackgroundColor(Color.GRAY);
                    btnArray[1].setTextColor(Color.WHITE);
                }
                // Under 28 the younger range would span fewer than 10 years, so that button is
                // hidden. Example: age 25 gives 25 − 18 = 7, the younger button is hidden and the
                // limits become 30 to 99.
                if((edadDevice - limiteMin) < 10) {
                    //deshabilitamos menores xD
                    btnArray[0].setVisibility(View.GONE);
                    //tienen rango guardado?
                    if(rangoEdad.size() != 0) {
                        //modificamos los límites y los cargamos para los casos más completos
                        limiteMin = edadDevice + 5;
                        // The upper limit stays at 99; only the lower one moves to the device's
                        // age plus 5.
                        limiteMax = 99;
                        // Both branches leave the fields showing the saved pair.
                        if(rangoEdad.get(0) == edadDevice + 5 && rangoEdad.get(1) == limiteMax) {
                            etArray[0].setText(String.valueOf(edadDevice + 5));
                            etArray[1].setText(String.valueOf(limiteMax));
                        } else {
                            etArray[0].setText(String.valueOf(rangoEdad.get(0)));
                            etArray[1].setText(String.valueOf(rangoEdad.get(1)));
                        }
                    }
                } else if((limiteMax - edadDevice) < 10) {
                    //deshabilitamos mayores xD
                    btnArray[1].setVisibility(View.GONE);
                    // Over 89 the older range would span fewer than 10 years, so that button is
                    // hidden. Example: age 92 gives 99 − 92 = 7; the limits stay 18 to 99 and the
                    // saved pair is shown.
                    if(rangoEdad.size() != 0) {
                        limiteMin = 18;
                        limiteMax = 99;
                        if(rangoEdad.get(0) == limiteMin && rangoEdad.get(1) == edadDevice - 5) {
                            etArray[0].setText(String.valueOf(limiteMin));
                            etArray[1].setText(String.valueOf(edadDevice - 5));
                        } else {
                            etArray[0].setText(String.valueOf(rangoEdad.get(0)));
                            etArray[1].setText(String.valueOf(rangoEdad.get(1)));
                        }
                    }
                } else {
                    // Ages 28 to 89 keep both buttons and the 18 to 99 limits, and the saved pair
                    // is shown in the fields.
                    if(rangoEdad.size() != 0) {
                        //cargamos el rango guardado
                        if (rangoEdad.get(0) == limiteMin && rangoEdad.get(1) == edadDevice - 5 &&
                                rangoEdad.get(0) == edadDevice + 5 && rangoEdad.get(1) == limiteMax) {
                            etArray[0].setText(String.valueOf(limiteMin));
                            etArray[1].setText(String.valueOf(edadDevice - 5));
                        } else {
                            etArray[0].setText(String.valueOf(rangoEdad.get(0)));
                            etArray[1].setText(String.valueOf(rangoEdad.get(1)));
                        }
                    }
                }
                // Younger range: 18 up to five years below the device's age. Example: age 40 gives
                // 18 to 35.
                btnArray[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //mostrar el layout de edades pulsando un botón de rango xD
                        if(etArray[0].getVisibility() == View.GONE || etArray[1].getVisibility() == View.GONE) {
                            // The fields are shown whenever either one is hidden, so pressing a
                            // button reveals them.
                            etArray[0].setVisibility(View.VISIBLE);
                            etArray[1].setVisibility(View.VISIBLE);
                        }
                        // menor is set before updateRangoSelect below, which writes it to the
                        // record.
                        menor = true;
                        limiteMin = 18;
                        // The upper limit for the younger range is the device's age minus 5.
                        limiteMax = edadDevice - 5;
                        etArray[0].setText(String.valueOf(limiteMin));
                        etArray[0].setError(null);
                        etArray[1].setText(String.valueOf(limiteMax));
                        etArray[1].setError(null);
                        // setText above also fires the watchers installed by checkField, which can
                        // save the range as well; this call saves it directly in any case.
                        updateRangoField(activity, etArray, emailAccount);
                        btnArray[0].setBackgroundColor(Color.GRAY);
                        btnArray[0].setTextColor(Color.WHITE);
                        btnArray[1].setBackgroundColor(Color.WHITE);
                        btnArray[1].setTextColor(Color.BLACK);
                        // Stores which button was chosen, read back later as rangoSelect.
                        updateRangoSelect(emailAccount);
                    }
                });
                // Older range: five years above the device's age up to 99. Example: age 40 gives
                // 45 to 99.
                btnArray[1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //mostrar el layout de edades pulsando un botón de rango xD
                        if(etArray[0].getVisibility() == View.GONE || etArray[1].getVisibility() == View.GONE) {
                            etArray[0].setVisibility(View.VISIBLE);
                            etArray[1].setVisibility(View.VISIBLE);
                        }
                        menor = false;
                        // The lower limit for the older range is the device's age plus 5.
                        limiteMin = edadDevice + 5;
                        limiteMax = 99;
                        etArray[0].setText(String.valueOf(limiteMin));
                        etArray[0].setError(null);
                        etArray[1].setText(String.valueOf(limiteMax));
                        etArray[1].setError(null);
                        updateRangoField(activity, etArray, emailAccount);
                        btnArray[1].setBackgroundColor(Color.GRAY);
                        btnArray[1].setTextColor(Color.WHITE);
                        btnArray[0].setBackgroundColor(Color.WHITE);
                        btnArray[0].setTextColor(Color.BLACK);
                        // Stores menor = false as rangoSelect.
                        updateRangoSelect(emailAccount);
                    }
                });
                // The watchers are installed last, after the fields were filled, so loading the
                // saved range neither triggers validation nor saves it again.
                checkField(activity, etArray, emailAccount);
            }
        });
    }

    //rutina para sumar una visita en la ficha seleccionada
    public void sumaHit(String emailUsuario) {
        // Adds one view to the given record.
        db = FirebaseFirestore.getInstance();
        // FieldValue.increment is applied on the server, so simultaneous views are all counted;
        // the update fails if the record does not exist.
        db.collection("Fichas").document(emailUsuario).update("viewsFicha", FieldValue.increment(1L)).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });
    }

    //rutina para actualizar el valor del último login
    public void updateLastLoggedIn() {
        // Stamps the device record with the server's time; fetchDatosOrden and checkStats order by
        // this field.
        db = FirebaseFirestore.getInstance();
        Map<String, Object> mapLogins = new HashMap<>();
        // serverTimestamp makes the server fill in its own clock, not the device's.
        mapLogins.put("lastLoggedIn", FieldValue.serverTimestamp());
        // Uses the emailAccount field, which onCreate only passes on when it is not null.
        db.collection("Fichas").document(emailAccount).update(mapLogins).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });
    }

    //rutina para actualizar los datos de rango de edad
    public void updateRangoField(Activity activity, EditText[] etArray, String emailAccount) {
        // Both fields must hold text that parses as an int; the pair is stored in the rangoEdad
        // field and written to the record. The db field is used as it stands, so it must already
        // be set.
        rangoEdad = new ArrayList<>(Arrays.asList(Integer.parseInt(etArray[0].getText().toString()), Integer.parseInt(etArray[1].getText().toString())));
        // update replaces the whole rangoEdad array and fails when the record does not exist.
        db.collection("Fichas").document(emailAccount).update("rangoEdad", rangoEdad).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    //rutina para actualizar los datos de botón rango
    public void updateRangoSelect(String emailDevice) {
        // Writes the menor flag as rangoSelect.
        db = FirebaseFirestore.getInstance();
        // Writes menor's value at the moment of this call.
        db.collection("Fichas").document(emailDevice).update("rangoSelect", menor).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });
    }

    //rutina para calcular milis a partir de la edad
    public long yearsToMilis(int limiteAnnos) {
        // Uses 365-day years and ignores leap days; the L suffix makes the product long, since one
        // year is 31,536,000,000 milliseconds, which does not fit in an int. Example: 5 years
        // gives 157,680,000,000.
        return limiteAnnos*365L*24*60*60*1000;
    }

    //creamos el adaptador para el viewpager
    public class BuscarPagerAdapter extends FragmentStateAdapter {
        /**
         * Inner, non-static adapter, so it can read the activity's emailAccount, the no-results
         * panel and the pager, and write nombreImg. listFichas holds the records shown, one page
         * per record.
         */
        public List<Ficha> listFichas;
        /**
         * Item IDs are the records' hashCode values, which lets FragmentStateAdapter tell which
         * pages are still present.
         */
        public ArrayList<Long> listIds = new ArrayList<>();

        /**
         * The IDs are computed once here from the initial list.
         */
        public BuscarPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List<Ficha> list) {
            super(fragmentManager, lifecycle);
            listFichas = list;
            for (Ficha ficha : listFichas) {
                // Each ID is the record's hashCode widened to long, matching what getItemId
                // returns.
                listIds.add((long) ficha.hashCode());
            }
        }

        /**
         * FragmentStateAdapter asks containsItem when getItemId is overridden, so it can discard
         * fragments whose records are gone; it answers from the IDs list.
         */
        @Override
        public boolean containsItem(long itemId) {
            return listIds.contains(itemId);
        }

        /**
         * Builds a page: a FichaFragment whose argument Bundle holds everything the page reads.
         */
        @Override
        public Fragment createFragment(int newPosition) {
            // FichaFragment reads these exact keys, so a renamed key here must also be renamed in
            // onCreateView.
            Fragment fragment = new FichaFragment();
            Bundle args = new Bundle();
            Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
            mCalendar.setTimeInMillis(listFichas.get(newPosition).fechaNacimiento);
            // The account email travels with each page because FichaFragment is static and cannot
            // read the activity's fields directly.
            args.putString("emailAccount", emailAccount);
            args.putString("nombreUsuario", listFichas.get(newPosition).nombreUsuario);
            args.putString("email", listFichas.get(newPosition).email);
            args.putInt("edad", fechaToEdad(mCalendar));
            args.putInt("genero", listFichas.get(newPosition).genero);
            args.putDouble("latitud", listFichas.get(newPosition).latitud);
            args.putDouble("longitud", listFichas.get(newPosition).longitud);
            args.putStringArrayList("nombresImg", listFichas.get(newPosition).nombresImg);
            args.putInt("position", newPosition);
            // nombreImg ends up holding the image list of whichever page was created last.
            nombreImg = listFichas.get(newPosition).nombresImg;
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Besides returning the size, this toggles the no-results panel and the pager.
         */
        @Override
        public int getItemCount() {
            // RecyclerView calls getItemCount often; with an empty list each call shows the panel
            // and attaches a getFichaDevice listener to fill in the place name.
            if(listFichas.size() == 0) {
                llNoResults.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.GONE);
                // The place name comes from a fresh device-record read, not from the list.
                getFichaDevice(new FichaDeviceCallBack() {
                    @Override
                    public void onCallBack(Ficha fichaDevice) {
                        tvNoResults.setText(String.format(getResources().getString(R.string.tvNoResults),
                                fichaDevice.ubicacion));
                    }
                }, emailAccount);
                return listFichas.size();
            } else {
                llNoResults.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);
                return listFichas.size();
            }
        }

        /**
         * The ID for a position uses the same hashCode rule as the constructor.
         */
        @Override
        public long getItemId(int position) {
            // The ID depends only on the record at that position, so the same record keeps the
            // same ID after moving.
            return (long) listFichas.get(position).hashCode();
        }

        /**
         * Replaces the list reference; the caller supplies the new list.
         */
        public void updateListFichas(List<Ficha> list) {
            this.listFichas = list;
        }
    }

    //creamos el fragmento que muestra las fichas en el viewpager
    public static class FichaFragment extends Fragment {
        /**
         * Page for one record, built entirely from the arguments set in createFragment.
         */
        public static final String ARG_OBJECT = "object";
        /**
         * Released in onDestroyView and onDestroy.
         */
        Bitmap bitmap;

        /**
         * Inflates the page, shows name and age, counts a view, wires the like and skip buttons
         * and loads the first image.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment, container, false);
            // The hosting activity must be a Buscar_v2, because the click handlers cast it to call
            // dialogScroll.
            Activity activity = getActivity();
            Bundle args = getArguments();

            TextView tvDatosUsuario = rootView.findViewById(R.id.tvDatosUsuario);
            // A helper instance for Firestore work; each method used on it sets its own db first.
            Buscar_v2 buscar = new Buscar_v2();
            LinearLayout llBtnLike = rootView.findViewById(R.id.llBtnLike);
            LinearLayout llBtnNext = rootView.findViewById(R.id.llBtnNext);
            SimpleDraweeView ivFotografia = rootView.findViewById(R.id.ivFotografia);
            TextView tvErrorImg = rootView.findViewById(R.id.tvErrorImg);

            // Name and age come from the Bundle; edad was computed in createFragment.
            tvDatosUsuario.setText(String.format(getResources().getString(R.string.tvDatosFichav2),
                    args.getString("nombreUsuario"), args.getInt("edad")));

            String nombreUsuario = args.getString("nombreUsuario");
            String emailUsuario = args.getString("email");
            double latitud = args.getDouble("latitud");
            double longitud = args.getDouble("longitud");
            int position = args.getInt("position");
            // The view count below is added each time this view is created, including pages
            // created ahead of time by the offscreen limit and pages re-created after their view
            // was destroyed.
            String emailAccount = args.getString("emailAccount");

            //hits
            buscar.sumaHit(emailUsuario);

            //creando botones LLBtnNext y LLBtnLike
            llBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing flag reads as false, so the skip tutorial shows until it is
                    // dismissed with its checkbox.
                    if (!activity.getSharedPreferences("preferencias", MODE_PRIVATE).getBoolean("rejectTutorial", false)) {
                        ((Buscar_v2) activity).dialogScroll("Izquierda", nombreUsuario, emailUsuario, position);
                    } else {
                        buscar.ignoreFicha(emailAccount, nombreUsuario, activity, mBuscarPagerAdapter, position);
                    }
                }
            });

            llBtnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current month's like count is checked first. With likes left and the
                    // like tutorial not dismissed, the dialog handles the like; with likes left
                    // and the tutorial dismissed, a like is spent and sent at once; with none left
                    // a Toast explains it.
                    buscar.getLikesLeft(new LikesLeftCallBack() {
                        @Override
                        public void onCallBack(long likesLeft) {
                            // The count narrows from long to int; monthly counts are small enough
                            // for that.
                            int likes = (int) likesLeft;
                            // Example: 3 likes left and likeTutorial false open the dialog; its
                            // Aceptar button spends the like.
                            if(likes > 0 && !activity.getSharedPreferences("preferencias", MODE_PRIVATE).getBoolean("likeTutorial", false)) {
                                ((Buscar_v2) activity).dialogScroll("Derecha", nombreUsuario, emailUsuario, position);
                            } else if(likes > 0) {
                                // Example: 3 likes left and likeTutorial true write 2 and send the
                                // like.
                                buscar.setLikesLeft("likesLeft", emailAccount);
                                buscar.like(emailAccount, emailUsuario, activity, mBuscarPagerAdapter, position);
                            } else {
                                // A count of 0 sends nothing.
                                Toast.makeText(activity, activity.getResources().getString(R.string.tvLikesLeftMsg), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, activity, "likesLeft", null, emailAccount);
                }
            });

            //obteniendo la Uri de la imagen en firebase storage
            FirebaseStorage csBitmap = FirebaseStorage.getInstance();
            // Same path rule as dialogMatch: a name that already contains the email sits directly
            // under images/, otherwise under images/<email>/. Here only a download URL is
            // requested and Fresco loads it, so no bitmap is decoded in this fragment. nombresImg
            // must hold at least one name.
            if(args.getStringArrayList("nombresImg").get(0).contains(emailUsuario)) {
                //el nombre de la imagen ya incluye la carpeta del usuario
                csBitmap.getReference().child("images/" + args.getStringArrayList("nombresImg").get(0)).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // The image view is made visible before the URI is set.
                        ivFotografia.setVisibility(View.VISIBLE);
                        ivFotografia.setImageURI(uri);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure both the image and the name line are hidden and an error
                        // naming the user is shown instead.
                        ivFotografia.setVisibility(View.GONE);
                        tvDatosUsuario.setVisibility(View.GONE);
                        tvErrorImg.setVisibility(View.VISIBLE);
                        tvErrorImg.setText(String.format(activity.getResources()
                                .getString(R.string.tvErrorImg), nombreUsuario));
                    }
                });
            } else {
                //para coger imagen de la carpeta del usuario
                csBitmap.getReference().child("images/" + emailUsuario + "/" + args.getStringArrayList("nombresImg").get(0)).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        ivFotografia.setVisibility(View.VISIBLE);
                        ivFotografia.setImageURI(uri);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ivFotografia.setVisibility(View.GONE);
                        tvDatosUsuario.setVisibility(View.GONE);
                        tvErrorImg.setVisibility(View.VISIBLE);
                        tvErrorImg.setText(String.format(activity.getResources()
                                .getString(R.string.tvErrorImg), nombreUsuario));
                    }
                });
            }
            return rootView;
        }

        /**
         * Recycles the bitmap if it is still held, then lets the parent finish.
         */
        @Override
        public void onDestroy() {
            // Clearing the reference makes the second of these two cleanups do nothing.
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            super.onDestroy();
        }

        /**
         * The view is torn down before the fragment itself, so the bitmap is released at the
         * earliest of the two points.
         */
        @Override
        public void onDestroyView() {
            // Same check as in onDestroy; whichever runs first releases the bitmap.
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
                this.bitmap = null;
            }
            super.onDestroyView();
        }
    }

    //rutina para reducir el tamaño para trabajar con los Bitmap
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Returns a power-of-two sampling factor for BitmapFactory. options must come from a
        // bounds-only decode so that outHeight and outWidth are filled. Example: 4000 wide by 3000
        // high with 1000 by 750 requested gives halves 2000 and 1500; the factor goes 1 → 2 → 4
        // and stops when 1500 / 4 = 375 falls below 750, so 4 is returned.
        final int width = options.outWidth;
        // 1 means no downsampling, the answer when the image already fits.
        int inSampleSize = 1;

        // The loop only runs when at least one dimension is above the request.
        if (height > reqHeight || width > reqWidth) {

            // Halving first keeps the decoded image at least as large as requested in both
            // dimensions.
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // duplicamos inSampleSize mientras la mitad de cada dimensión siga por encima de lo pedido
            while ((heightRatio / inSampleSize) >= reqHeight
                    && (widthRatio / inSampleSize) >= reqWidth) {
                // Doubling keeps the result a power of two, the factor BitmapFactory applies.
                inSampleSize *= 2;
            }
        }

        // Pass this value as inSampleSize in the options for the real decode.
        return inSampleSize;
    }
}
