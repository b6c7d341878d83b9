/*
 * Shows the signed-in account's list of conversations and, for the one tapped, a merged message
 * thread, and sends new messages through Cloud Firestore. A snapshot listener on the account's
 * document in Fichas rebuilds the conversation list whenever that document changes. Tapping an
 * entry looks up the contacted user among all Fichas and opens two listeners under the same
 * Conversaciones document, one on the account's own message subcollection and one on the
 * recipient's. Every change merges both lists by send time and redraws the thread. The send button
 * writes only into the account's own subcollection, so the other side sees the message through its
 * remote listener, and the open conversation is kept in static fields that carry over to the next
 * instance of this Activity.
 */
package com.eltebex.mayores;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Expects the intent extras emailAccount, accountID and nombreAccount; emailAccount must be set,
 * because it is used both as the Fichas document ID and as the name of the account's message
 * subcollection.
 */
public class Chat extends Activity {

    Context mContext;
    LinearLayout llConversaciones, llBloqueConversaciones, llMandarMensajes;
    FirebaseFirestore db;
    DocumentReference docRef;
    String emailAccount,accountID,nombreAccount,fechaEnviado;
    EditText etMensaje;
    Button btnEnviar, btnReset;
    TextView tvConversacion,tvUsuarioLocal,tvUsuarioRemoto;
    /**
     * Static, so the selected conversation and recipient outlive this instance; a new Chat reuses
     * them and reads the intent's idConversacion and usuarioDestinatario only while idConversacion
     * is still null.
     */
    static String idConversacion,usuarioDestinatario,emailDestinatario;
    ImageView ivFotoLocal, ivFotoRemoto;
    View viewSeparador;
    LinearLayout llMensajes;
    /**
     * Guards the title and info header so repeated snapshots of the account document add it just
     * once per instance.
     */
    boolean existeConversaciones=false;
    /**
     * The open conversation's listeners on the local and the recipient's side; they are removed
     * when another conversation opens and when the Activity is destroyed.
     */
    ListenerRegistration listenerLocal, listenerRemoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        emailAccount=getIntent().getStringExtra("emailAccount");
        accountID =getIntent().getStringExtra("accountID");
        nombreAccount=getIntent().getStringExtra("nombreAccount");

        mContext=this;
        db=FirebaseFirestore.getInstance();
        etMensaje=(EditText)findViewById(R.id.etMensaje);
        btnEnviar=(Button)findViewById(R.id.btnEnviar);
        btnReset=(Button)findViewById(R.id.btnVaciar);
        llMensajes=(LinearLayout)findViewById(R.id.llMensajes);
        llMandarMensajes=(LinearLayout)findViewById(R.id.llMandarMensajes);
        llBloqueConversaciones=(LinearLayout)findViewById(R.id.llBloqueConversaciones);

        // This check runs before the intent's idConversacion is read further down, so it sees only
        // a value left by an earlier instance; when there is none, the send bar stays hidden until
        // a conversation is tapped.
        if(idConversacion==null){
            llMandarMensajes.setVisibility(View.GONE);
        }

        docRef= db.collection("Fichas").document(emailAccount);

        // Fires once with the current document and again on every change, and each call rebuilds
        // the conversation list from the document's fields.
        docRef.addSnapshotListener(new EventListener<DocumentSnapshot>(){
            @Override
            public void onEvent(final DocumentSnapshot snapshot, FirebaseFirestoreException e){
                // On an error the list is left as it was.
                if (e != null) {
                    return;
                }
                // Verificamos si existe el documento a mostrar
                if (snapshot != null && snapshot.exists()) {
                    // toObject maps the document onto Ficha, whose conversacionID and
                    // fichaContactada fields drive the list built below.
                    final Ficha ficha=snapshot.toObject(Ficha.class);

                    if(!existeConversaciones){
                        //Titulo donde se muestra todas las conversaciones
                        TextView tvTitulo=new TextView(new ContextThemeWrapper(mContext, R.style.tvConversacionesTitulo));
                        llBloqueConversaciones.addView(tvTitulo);

                        //Informacion que indica como funcionan las conversaciones
                        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(10,0,10,0);
                        TextView tvInfo=new TextView(new ContextThemeWrapper(mContext, R.style.tvInfoConversacion));
                        tvInfo.setLayoutParams(params);
                        llBloqueConversaciones.addView(tvInfo);

                        existeConversaciones=true;
                    }

                    // The previous container is emptied, not detached; the new one is appended to
                    // llBloqueConversaciones after it, and only when conversacionID is non-null.
                    if(llConversaciones!=null){
                        llConversaciones.removeAllViews();
                    }

                    llConversaciones =new LinearLayout(mContext);
                    llConversaciones.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    llConversaciones.setOrientation(LinearLayout.VERTICAL);

                    // conversacionID and fichaContactada are read as parallel lists: entry i of
                    // fichaContactada is the user shown for conversation i, so fichaContactada
                    // needs at least as many entries as conversacionID.
                    if (ficha.conversacionID !=null) {
                        // The counter lives in a one-element array so it can advance across
                        // iterations, while finalI freezes its current value for the click
                        // listener below.
                        final int[] i = {0};
                        for (String id : ficha.conversacionID){
                            tvConversacion=new TextView(new ContextThemeWrapper(mContext, R.style.tvConversacion));
                            tvConversacion.setText(ficha.fichaContactada.get(i[0]));

                            LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(10,0,10,0);
                            tvConversacion.setLayoutParams(params);

                            // Rows alternate colour by index: rows 0, 2 and 4 take the even
                            // colour, and rows 1, 3 and 5 the odd one.
                            if(i[0] % 2 == 0){
                                tvConversacion.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorConversacionFondoPar));
                            }
                            else{
                                tvConversacion.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorConversacionFondoImpar));
                            }

                            llConversaciones.addView(tvConversacion);

                            final float scale = getResources().getDisplayMetrics().density;
                            final int finalI = i[0];
                            tvConversacion.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Setting the static fields here also changes where the send
                                    // button writes, since it reads idConversacion and
                                    // usuarioDestinatario at click time.
                                    idConversacion=ficha.conversacionID.get(finalI);
                                    usuarioDestinatario=ficha.fichaContactada.get(finalI);

                                    // Fetches every document in Fichas, because the recipient is
                                    // known here only by display name; if no nombreUsuario
                                    // matches, nothing opens and the send bar keeps its current
                                    // visibility.
                                    db.collection("Fichas").get()
                                            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>(){
                                                @Override
                                                public void onSuccess(QuerySnapshot querySnapshot){
                                                    List<Ficha> fichas=querySnapshot.toObjects(Ficha.class);
                                                    // This ficha hides the outer one; it is the
                                                    // contacted user, found by matching nombreUsuario,
                                                    // and its email names the recipient's side of the
                                                    // conversation. Its pair of listeners replaces the
                                                    // pair of the conversation opened before.
                                                    for(Ficha ficha:fichas){
                                                        if(ficha.nombreUsuario.equals(usuarioDestinatario)){
                                                            // The send bar becomes visible only once a recipient
                                                            // has been matched.
                                                            llMandarMensajes.setVisibility(View.VISIBLE);

                                                            btnEnviar.setText(getResources().getString(R.string.btnEnviar));
                                                            btnReset.setText(getResources().getString(R.string.btnVaciar));

                                                            LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                            llMensajes.setLayoutParams(layoutParams);

                                                            // Created once per opened conversation and shared by
                                                            // every redraw; removeAllViews detaches it, and it
                                                            // is added back only when there is at least one
                                                            // message.
                                                            final TextView tvConversacionTitulo = new TextView(new ContextThemeWrapper(mContext, R.style.tvConversacionWith));

                                                            // Removing the previous pair first keeps only one
                                                            // conversation's listeners alive, so an older thread
                                                            // cannot redraw llMensajes after this one opens.
                                                            quitarListeners();
                                                            // The account's own messages live in the
                                                            // subcollection named by its email under the
                                                            // conversation document, the same place
                                                            // mandarMensajes writes to.
                                                            listenerLocal = db.collection("Conversaciones").document(idConversacion).collection(emailAccount).orderBy("fechaEnviado",Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>(){
                                                                @Override
                                                                public void onEvent(QuerySnapshot querySnapshotLocal, FirebaseFirestoreException e){
                                                                    if (e != null) {
                                                                        return;
                                                                    }
                                                                    final List<Mensaje> mensajesLocal=querySnapshotLocal.toObjects(Mensaje.class);

                                                                    // mensajesLocal is captured by the inner listener,
                                                                    // so the remote listener is replaced on every local
                                                                    // change; each redraw then merges the latest local
                                                                    // list with the latest remote one. The new
                                                                    // registration delivers its first snapshot at once,
                                                                    // which redraws the thread even when only local
                                                                    // messages changed.
                                                                    if (listenerRemoto != null) {
                                                                        listenerRemoto.remove();
                                                                    }
                                                                    listenerRemoto = db.collection("Conversaciones").document(idConversacion).collection(ficha.email).orderBy("fechaEnviado",Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>(){
                                                                        @Override
                                                                        public void onEvent(QuerySnapshot querySnapshotRemoto, FirebaseFirestoreException e){
                                                                            if (e != null) {
                                                                                return;
                                                                            }
                                                                            List<Mensaje> mensajesRemoto=querySnapshotRemoto.toObjects(Mensaje.class);

                                                                            // orderMensajes yields the thread in ascending send
                                                                            // time, oldest first, even though both queries sort
                                                                            // descending.
                                                                            TreeMap<Long, Mensaje> mensajes=orderMensajes(mensajesLocal,mensajesRemoto);
                                                                            // The whole thread is rebuilt from scratch on each
                                                                            // snapshot, so the relative times shown are
                                                                            // refreshed only when a snapshot arrives.
                                                                            llMensajes.removeAllViews();

                                                                            // The title, naming usuarioDestinatario, is shown
                                                                            // only when the merged thread has at least one
                                                                            // message.
                                                                            if(mensajes.size() != 0){
                                                                                llMensajes.addView(tvConversacionTitulo);
                                                                                tvConversacionTitulo.setText(String.format(getResources().getString(R.string.tituloConversacion),usuarioDestinatario));
                                                                            }

                                                                            for(Mensaje mensaje:mensajes.values()){
                                                                                // Messages whose emailUsuario matches this account
                                                                                // are drawn start-aligned in the local colour; all
                                                                                // others are drawn end-aligned in the recipient
                                                                                // colour.
                                                                                if(mensaje.emailUsuario.equals(emailAccount)){
                                                                                     LinearLayout llMensaje = new LinearLayout(mContext);
                                                                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                                                    params.gravity = Gravity.START;
                                                                                    params.setMargins(10, 10, 10, 10);
                                                                                    llMensaje.setLayoutParams(params);
                                                                                    llMensaje.setPadding(10, 5, 10, 5);
                                                                                    llMensaje.setOrientation(LinearLayout.VERTICAL);
                                                                                    llMensaje.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMensajesLocal));

                                                                                     TextView tvTexto=new TextView(new ContextThemeWrapper(mContext, R.style.tvMensajesChat));
                                                                                     TextView tvInfoUsuario=new TextView(new ContextThemeWrapper(mContext, R.style.tvInfoChat));

                                                                                     tvTexto.setText(String.format(getResources().getString(R.string.chatTexto),mensaje.mensaje));

                                                                                     // The length of timeAgo's result picks the string: 2
                                                                                     // for minutes and seconds, 3 for hours, minutes and
                                                                                     // seconds, and otherwise days, hours, minutes and
                                                                                     // seconds, with the array's values passed in that
                                                                                     // order.
                                                                                     if(timeAgo(mensaje.fechaEnviado).length==2){
                                                                                         tvInfoUsuario.setText(String.format(getResources().getString(R.string.chatInfoUsuariov2), String.format(getResources().getString(R.string.timeAgoRest), timeAgo(mensaje.fechaEnviado)[0],timeAgo(mensaje.fechaEnviado)[1])));
                                                                                     }else if(timeAgo(mensaje.fechaEnviado).length==3){
                                                                                         tvInfoUsuario.setText(String.format(getResources().getString(R.string.chatInfoUsuariov2), String.format(getResources().getString(R.string.timeAgoHours), timeAgo(mensaje.fechaEnviado)[0],timeAgo(mensaje.fechaEnviado)[1],timeAgo(mensaje.fechaEnviado)[2])));
                                                                                     }else{
                                                                                         tvInfoUsuario.setText(String.format(getResources().getString(R.string.chatInfoUsuariov2), String.format(getResources().getString(R.string.timeAgoDays), timeAgo(mensaje.fechaEnviado)[0],timeAgo(mensaje.fechaEnviado)[1],timeAgo(mensaje.fechaEnviado)[2],timeAgo(mensaje.fechaEnviado)[3])));
                                                                                     }

                                                                                     llMensaje.setGravity(Gravity.START);
                                                                                     llMensaje.addView(tvTexto);
                                                                                     llMensaje.addView(tvInfoUsuario);

                                                                                     llMensajes.addView(llMensaje);
                                                                                }else{
                                                                                     LinearLayout llMensaje = new LinearLayout(mContext);
                                                                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                                                    params.setMargins(10, 10, 10, 10);
                                                                                    params.gravity = Gravity.END;
                                                                                    llMensaje.setLayoutParams(params);
                                                                                    llMensaje.setPadding(10, 5, 10, 5);
                                                                                    llMensaje.setOrientation(LinearLayout.VERTICAL);
                                                                                    llMensaje.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorMensajesDestinatario));

                                                                                     TextView tvTexto=new TextView(new ContextThemeWrapper(mContext, R.style.tvMensajesChat));
                                                                                     TextView tvInfoUsuario=new TextView(new ContextThemeWrapper(mContext, R.style.tvInfoChat));

                                                                                     tvTexto.setText(String.format(getResources().getString(R.string.chatTexto),mensaje.mensaje));

                                                                                     // Same format selection as for local messages; only
                                                                                     // alignment and colour differ.
                                                                                     if(timeAgo(mensaje.fechaEnviado).length==2){
                                                                                         tvInfoUsuario.setText(String.format(getResources().getString(R.string.chatInfoUsuariov2), String.format(getResources().getString(R.string.timeAgoRest), timeAgo(mensaje.fechaEnviado)[0],timeAgo(mensaje.fechaEnviado)[1])));
                                                                                     }else if(timeAgo(mensaje.fechaEnviado).length==3){
                                                                                         tvInfoUsuario.setText(String.format(getResources().getString(R.string.chatInfoUsuariov2), String.format(getResources().getString(R.string.timeAgoHours), timeAgo(mensaje.fechaEnviado)[0],timeAgo(mensaje.fechaEnviado)[1],timeAgo(mensaje.fechaEnviado)[2])));
                                                                                     }else{
                                                                                         tvInfoUsuario.setText(String.format(getResources().getString(R.string.chatInfoUsuariov2), String.format(getResources().getString(R.string.timeAgoDays), timeAgo(mensaje.fechaEnviado)[0],timeAgo(mensaje.fechaEnviado)[1],timeAgo(mensaje.fechaEnviado)[2],timeAgo(mensaje.fechaEnviado)[3])));
                                                                                     }

                                                                                     // The message text is end-aligned inside the bubble
                                                                                     // as well, while the info line keeps the gravity of
                                                                                     // its style.
                                                                                     tvTexto.setGravity(Gravity.END);
                                                                                     llMensaje.setGravity(Gravity.END);
                                                                                     llMensaje.addView(tvTexto);
                                                                                     llMensaje.addView(tvInfoUsuario);

                                                                                     llMensajes.addView(llMensaje);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });
                                }
                            });
                            i[0]++;
                        }
                        llBloqueConversaciones.addView(llConversaciones);
                    }
                }
            }
        });

        // Missing extras default to 0; the send listener captures these values and stores them
        // with each message.
        double latitude = getIntent().getDoubleExtra("latitud", 0);
        double longitude = getIntent().getDoubleExtra("longitud", 0);

        //Calculamos la fecha actual en mlisegundos
        Calendar c= Calendar.getInstance(Locale.getDefault());
        c.setTimeZone(TimeZone.getDefault());

        long ahora=c.getTimeInMillis();

        fechaEnviado=milisToDate(ahora,"MM/dd/yy hh:mm");

        // Falls back to the conversation passed in the intent only when no earlier instance left
        // one in the static fields.
        if(idConversacion==null){
            idConversacion=getIntent().getStringExtra("idConversacion");
            usuarioDestinatario=getIntent().getStringExtra("usuarioDestinatario");
        }

        etMensaje.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of the trim, text made only of spaces still hides the clear button.
                if(etMensaje.getText().toString().trim().length()==0){
                    btnReset.setVisibility(View.GONE);
                }
                else{
                    btnReset.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Blank or whitespace-only text is refused with an error on the field, and nothing
                // is sent.
                if(etMensaje.getText().toString().trim().length()==0){
                    etMensaje.setError(getResources().getString(R.string.etEnviar));
                }
                else{
                    // The send time is taken at the click, before the asynchronous lookup, and
                    // becomes the message's fechaEnviado and its key when the thread is merged.
                    final long fechaMensajeMilis=Calendar.getInstance().getTimeInMillis();

                    // The account's own Ficha is read again to get its current nombreUsuario for
                    // the message; if that read fails, nothing is sent and the text stays in the
                    // field.
                    db.collection("Fichas").document(emailAccount).get()
                            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                    final Ficha ficha=documentSnapshot.toObject(Ficha.class);

                                    // The text is read here, when the lookup completes, not at the
                                    // click, so anything typed in between is included.
                                    Mensaje mensaje= new Mensaje(emailAccount,ficha.nombreUsuario,usuarioDestinatario,latitude,longitude,fechaMensajeMilis,etMensaje.getText().toString(),false);

                                    mandarMensajes(mContext,idConversacion,mensaje,emailAccount);
                                    // The field is cleared as soon as the write is queued, without
                                    // waiting for it to succeed.
                                    etMensaje.getText().clear();
                                }
                            });
                }
            }
        });


        btnReset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                etMensaje.setText("");
            }
        });
    }

    /**
     * Removes whichever listeners are registered; the fields keep their old references afterwards.
     */
    private void quitarListeners() {
        if (listenerLocal != null) {
            listenerLocal.remove();
        }
        if (listenerRemoto != null) {
            listenerRemoto.remove();
        }
    }

    /**
     * Stops the open conversation's listeners so they no longer redraw this Activity's views once
     * it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        quitarListeners();
    }

    public static void mandarMensajes(final Context mContext,final String idConversacion,final Mensaje mensaje,final String emailAccount) {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("Conversaciones").document(idConversacion).collection(emailAccount).add(mensaje).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentSnapshot) {}

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) { }
        });
    }

    protected void comprobarTextView(LinearLayout ll, long fechaEnviado){
        for(int i = 0; i < ll.getChildCount(); i++) {
            if(ll.getChildAt(i) instanceof LinearLayout) {
                LinearLayout llChild=(LinearLayout)ll.getChildAt(i);
                int horas=llChild.getChildCount();
                TextView tvMensajes=(TextView)llChild.getChildAt(0);
                TextView tvInfo=(TextView)llChild.getChildAt(1);
            }
        }
    }

    /**
     * Formats an epoch-millisecond value with the given SimpleDateFormat pattern in the default
     * locale and time zone; the pattern MM/dd/yy hh:mm, for example, yields month, day, two-digit
     * year and a 12-hour clock time.
     */
    public String milisToDate(long datemilis,String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return simpleDateFormat.format(datemilis);
    }

    // Tiempo transcurrido: {minutos, segundos}, {horas, minutos, segundos} o {días, horas, minutos, segundos}
    protected static long[] timeAgo(long fechamilis){
        // Works from the gap between now and fechamilis: whole minutes first with the leftover
        // seconds, then hours from the minutes and days from the hours, each leaving its
        // remainder. A gap of 3,725,000 ms is 3725 s, which gives 62 minutes and 5 seconds, then 1
        // hour and 2 minutes and 0 days, so the result is {1, 2, 5}.
        long seconds,minutes,hours,days;
        // getTimeInMillis returns the current epoch time, so the locale and time zone set here do
        // not change the difference.
        Calendar c= Calendar.getInstance(Locale.getDefault());
        c.setTimeZone(TimeZone.getDefault());

        long ahora=c.getTimeInMillis();
        long diferencia=ahora-fechamilis;

        // The later casts drop fractions of a second: 90,500 ms gives 1 minute and (long)90.5 - 60
        // = 30 seconds, so {1, 30}. A fechamilis in the future gives a negative gap, for example
        // -90,500 ms gives {-1, -30}, landing in the two-element branch because hours and days
        // truncate to 0.
        double diferenciaSecond=diferencia / 1000.0;

        minutes=(int)(diferenciaSecond/60);
        seconds=(long)diferenciaSecond-(minutes*60);

        hours=(int)(minutes/60);
        minutes-=hours*60;

        days=(int)(hours/24);
        hours-=days*24;

        // The array's length tells the caller which units are present: 2 under one hour, 3 under
        // one day, and 4 otherwise.
        if (days==0 && hours==0){
            return new long[]{minutes, seconds};
        }else if(days==0){
            return new long[]{hours, minutes, seconds};
        }else{
            return new long[]{days, hours, minutes, seconds};
        }
    }

    /**
     * Merges both lists into a map keyed by fechaEnviado, whose iteration runs from the oldest
     * send time to the newest. Two messages with the same millisecond overwrite each other, and a
     * remote one replaces a local one because remote entries are put last, so only one of them is
     * shown.
     */
    public TreeMap<Long,Mensaje> orderMensajes(List<Mensaje> mensajesLocales, List<Mensaje> mensajesRemotos){
        TreeMap<Long, Mensaje> mensajes = new TreeMap<>();
        for(Mensaje m:mensajesLocales){
            mensajes.put(m.fechaEnviado,m);
        }
        for(Mensaje m:mensajesRemotos){
            mensajes.put(m.fechaEnviado,m);
        }
        return mensajes;
    }
}
