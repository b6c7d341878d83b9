/*
 * Runs a profile screen for the account named in the starting intent. It shows up to four photo
 * slots backed by Firebase Storage, editable lists of outgoing likes and ignored profiles read
 * live from the account's Fichas document, and age-range controls handed to Buscar_v2. onCreate
 * builds the empty slots, lists the stored images into them and starts the Firestore snapshot
 * listener. Tapping a slot opens the gallery; onActivityResult uploads the pick, adds its path to
 * nombresImg and fills the slot that getParent finds, while deleteSelectedImg reverses those
 * steps. Status texts in tvInfo and tvEstadoModificar are hidden again after timer seconds by the
 * shared single-thread scheduler, which posts back to the UI thread.
 */
package com.eltebex.mayores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps all screen state in fields shared by onCreate and the asynchronous Firebase callbacks.
 * ivFotografia, tvFotografia and tvEliminarFoto are reused as scratch references and point at
 * whichever slot was built or reset last.
 */
public class Perfil extends Activity {
    /**
     * llBloqueFotos comes from the layout and gets one child per slot in portrait, or one per row
     * of two slots in landscape. llColFotos and llVertFotos point at the row or column built last,
     * and llBloqueModificar receives the likes and ignores columns.
     */
    LinearLayout llBloqueFotos, llColFotos, llVertFotos, llBloqueModificar;
    TextView tvFotografia, tvEliminarFoto, tvEstadoModificar, tvInfo;
    /**
     * View ids given to the likes and ignores columns made in code. A later snapshot finds the
     * existing column with findViewById, clears it and refills it instead of adding a second one.
     */
    private final int idSeleccionLikes = 998, idSeleccionIgnores = 999;
    ImageView ivFotografia;
    /**
     * Identity read from the starting intent. emailAccount names the Fichas document and the
     * storage folder, and accountID starts every uploaded file name. All three are passed on to
     * Buscar_v2 when the screen closes.
     */
    String emailAccount, nombreAccount, accountID;
    /**
     * Both point at the bitmaps from the latest scaleBitmap call and are overwritten by every
     * image handled after it.
     */
    Bitmap originalBitmap, scaledBitmap;
    Activity activity;
    Context mContext;
    /**
     * newWidth is the thumbnail width in pixels. idImageView counts from 0 to limiteImages-1 while
     * slots are built and gives each ImageView its id, which is also the slot number in that
     * slot's file name.
     */
    int orientation, newWidth = 130, idImageView=0;
    /**
     * Seconds a status message stays visible before a scheduled task hides it again.
     */
    private final int timer=10;
    /**
     * viewID remembers which slot's ImageView was tapped, so onActivityResult can name the upload
     * after it. ONE_MEGABYTE is the most getBytes will download; a larger file makes that download
     * fail.
     */
    int viewID, ONE_MEGABYTE = 1024 * 1024;
    /**
     * Runs the delayed hide tasks on one background thread. Each task posts its view change back
     * to the UI thread, because views may only be touched there.
     */
    ScheduledExecutorService schedule;
    /**
     * Kept so onDestroy can stop the Fichas snapshot listener.
     */
    ListenerRegistration listenerFicha;
    FirebaseStorage storage = FirebaseStorage.getInstance();
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * RESULT_LOAD_IMG tags the gallery request so onActivityResult can recognise its reply.
     * IMAGE_SIZE is the size argument passed to comprimirBitmap for the uploaded copy; the shown
     * thumbnail uses newWidth instead.
     */
    final int RESULT_LOAD_IMG = 555, IMAGE_SIZE=500;
    /**
     * Number of photo slots built in onCreate and the item limit for each listing of the storage
     * folder. In landscape the count must stay even, because a row is attached only when its
     * second slot is built.
     */
    int limiteImages=4;
    Buscar_v2 buscar_v2;
    EditText etMin, etMax;
    Button btnMenor, btnMayor, btnClose;

    /**
     * Subscribes to the account's Fichas document and, on every snapshot, rebuilds two columns in
     * llBloqueModificar: likeOut entries and fichaIgnorada entries, ten at most each. A long press
     * on an entry removes it from its array in Firestore. The listener then fires again with the
     * changed document, so the column redraws without further code here.
     */
    private void fetchLikesnIgnores(){
        db = FirebaseFirestore.getInstance();
        CollectionReference docRef = db.collection("Fichas");

        docRef.orderBy("likeOut", Query.Direction.DESCENDING).limit(10);
        // The callback uses buscar_v2 and schedule, and onCreate assigns both only after this
        // method returns. Both must therefore be set before the first snapshot or long press is
        // handled.
        listenerFicha = docRef.document(emailAccount).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                // One set of layout params serves both columns; a weight of 0.5 on each gives
                // likes and ignores equal shares of llBloqueModificar.
                LinearLayout.LayoutParams lp_likes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp_likes.weight = 0.5f;
                // A null snapshot, which comes with an error, or a missing document changes
                // nothing, so the views already on screen stay as they are.
                if(value!=null) {
                    if (value.exists()) {
                        // Only the likeOut and fichaIgnorada lists of the mapped Ficha are read
                        // here. Either can be null when its field is absent from the document.
                        Ficha fichaIgnorada_likeOut = value.toObject(Ficha.class);
                        if (fichaIgnorada_likeOut.likeOut != null) {
                            LinearLayout llLikeModificar;

                            // Reusing the column found by id keeps its place in llBloqueModificar.
                            // removeAllViews drops the old title and entries before they are added
                            // again.
                            if ((LinearLayout) findViewById(idSeleccionLikes) != null) {
                                llLikeModificar = findViewById(idSeleccionLikes);
                                llLikeModificar.removeAllViews();
                            } else {
                                llLikeModificar = new LinearLayout(mContext);
                                llLikeModificar.setId(idSeleccionLikes);
                            }

                            llLikeModificar.setPadding(5, 0, 5, 0);
                            llLikeModificar.setLayoutParams(lp_likes);
                            llLikeModificar.setOrientation(LinearLayout.VERTICAL);

                            // No text is set on this title here; it is handed to getLikesLeft
                            // below, once for each entry.
                            TextView llTitleModificar = new TextView(new ContextThemeWrapper(mContext, R.style.tvTitleModificar));
                            llLikeModificar.addView(llTitleModificar);

                            // Only the first 10 entries are listed
                            int count_Ignored = 0;
                            // The loop walks the whole list, but once ten entries are added the
                            // counter stays at 10 and every later entry is skipped. With 15 likes,
                            // entries 11 to 15 are not shown.
                            for (String likeOut : fichaIgnorada_likeOut.likeOut) {
                                if (count_Ignored != 10) {
                                    TextView tvLike = new TextView(new ContextThemeWrapper(mContext, R.style.tvTextoModificar));
                                    tvLike.setText(likeOut);

                                    // The long-press listener is attached inside the callback
                                    // given to getLikesLeft. It therefore exists only once that
                                    // callback has run, and it keeps the likesLeft value passed at
                                    // that moment.
                                    buscar_v2.getLikesLeft(likesLeft -> {
                                        tvLike.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View view) {
                                                // With no likes left the removal is refused with a
                                                // toast, and Firestore is not touched.
                                                if ((int) likesLeft > 0) {
                                                    // arrayRemove deletes every element equal to the
                                                    // entry's text, so duplicate names in likeOut go
                                                    // together. The write triggers the snapshot
                                                    // listener, which rebuilds this column without the
                                                    // entry.
                                                    docRef.document(emailAccount).update("likeOut", FieldValue.arrayRemove(((TextView) view).getText().toString()))
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    if (task.isSuccessful()) {
                                                                        tvEstadoModificar.setVisibility(View.VISIBLE);
                                                                        // Runs only after the Firestore update succeeded, so
                                                                        // a failed removal does not use up a remaining like.
                                                                        buscar_v2.setLikesLeft("removeLikesLeft", emailAccount);
                                                                        // The count shown is the captured likesLeft less
                                                                        // the one that setLikesLeft takes off.
                                                                        tvEstadoModificar.setText(String.format(getResources().getString(R.string.tvModificarLikesSuccess), ((TextView) view).getText().toString(), getResources().getString(R.string.tvLikesOut), (int) likesLeft - 1));

                                                                        // Hides the status line after timer seconds. The
                                                                        // task runs on the scheduler's thread, so it posts
                                                                        // the view change to the UI thread.
                                                                        schedule.schedule(new Runnable() {
                                                                            public void run() {
                                                                                activity.runOnUiThread(new Runnable() {
                                                                                    public void run() {
                                                                                        tvEstadoModificar.setVisibility(View.GONE);
                                                                                    }
                                                                                });
                                                                            }
                                                                        }, timer, TimeUnit.SECONDS);
                                                                    }
                                                                }
                                                            }).addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    // On failure the status line shows the fail text for
                                                                    // this entry. The entry stays listed because the
                                                                    // document did not change.
                                                                    tvEstadoModificar.setText(String.format(getResources().getString(R.string.tvModificarFail), ((TextView) view).getText().toString(), getResources().getString(R.string.tvLikesOut)));
                                                                    tvEstadoModificar.setVisibility(View.VISIBLE);

                                                                    schedule.schedule(new Runnable() {
                                                                        public void run() {
                                                                            activity.runOnUiThread(new Runnable() {
                                                                                public void run() {
                                                                                    tvEstadoModificar.setVisibility(View.GONE);
                                                                                }
                                                                            });
                                                                        }
                                                                    }, timer, TimeUnit.SECONDS);
                                                                }
                                                            });
                                                } else {
                                                    Toast.makeText(mContext, getResources().getString(R.string.tvRemoveLikesLeftMsg), Toast.LENGTH_LONG).show();
                                                }
                                                // Returning false leaves the long press unconsumed.
                                                return false;
                                            }
                                        });
                                    }, activity, "removeLikesLeft", llTitleModificar, emailAccount);

                                    llLikeModificar.addView(tvLike);
                                    count_Ignored += 1;
                                }
                            }

                            // A column created in this call is not yet in the window, so
                            // findViewById misses it and it is attached here. A reused column is
                            // already attached and stays where it is.
                            if (findViewById(idSeleccionLikes) == null) {
                                llBloqueModificar.addView(llLikeModificar);
                            }
                            // An empty likeOut array removes the column again, even one attached
                            // just above, so an emptied list leaves no title behind.
                            if (fichaIgnorada_likeOut.likeOut != null && fichaIgnorada_likeOut.likeOut.size() == 0) {
                                llBloqueModificar.removeView(findViewById(idSeleccionLikes));
                            }
                        }

                        // The ignores column follows the same rebuild steps as the likes column,
                        // with its own id, a fixed title and no likes-left check.
                        if (fichaIgnorada_likeOut.fichaIgnorada != null) {
                            LinearLayout llLikeModificar2;

                            if (findViewById(idSeleccionIgnores) != null) {
                                llLikeModificar2 = findViewById(idSeleccionIgnores);
                                llLikeModificar2.removeAllViews();
                            } else {
                                llLikeModificar2 = new LinearLayout(mContext);
                                llLikeModificar2.setId(idSeleccionIgnores);
                            }

                            llLikeModificar2.setPadding(5, 0, 5, 0);
                            llLikeModificar2.setLayoutParams(lp_likes);
                            llLikeModificar2.setOrientation(LinearLayout.VERTICAL);

                            TextView llTitleModificar2 = new TextView(new ContextThemeWrapper(mContext, R.style.tvTitleModificar));
                            llTitleModificar2.setText(getResources().getString(R.string.tvFichaIgnorada));
                            llLikeModificar2.addView(llTitleModificar2);

                            // The same ten-entry cap as in the likes column; any later ignored
                            // entries are skipped.
                            int count_Ignored = 0;
                            for (String fichaIgnorada : fichaIgnorada_likeOut.fichaIgnorada) {
                                if (count_Ignored != 10) {
                                    TextView tvIgnore = new TextView(new ContextThemeWrapper(mContext, R.style.tvTextoModificar));
                                    tvIgnore.setText(fichaIgnorada);

                                    tvIgnore.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View view) {
                                            // arrayRemove drops every equal entry from
                                            // fichaIgnorada. No count is checked or changed for
                                            // ignores, and the snapshot that follows rebuilds this
                                            // column.
                                            docRef.document(emailAccount).update("fichaIgnorada", FieldValue.arrayRemove(((TextView) view).getText().toString()))
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                tvEstadoModificar.setText(String.format(getResources().getString(R.string.tvModificarIgnoreSuccess), ((TextView) view).getText().toString(), getResources().getString(R.string.tvFichaIgnorada)));

                                                                tvEstadoModificar.setVisibility(View.VISIBLE);
                                                                schedule.schedule(new Runnable() {
                                                                    public void run() {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                tvEstadoModificar.setVisibility(View.GONE);
                                                                            }
                                                                        });
                                                                    }
                                                                }, timer, TimeUnit.SECONDS);
                                                            }
                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            tvEstadoModificar.setText(String.format(getResources().getString(R.string.tvModificarFail), ((TextView) view).getText().toString(), getResources().getString(R.string.tvFichaIgnorada)));
                                                            tvEstadoModificar.setVisibility(View.VISIBLE);
                                                            schedule.schedule(new Runnable() {
                                                                public void run() {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            tvEstadoModificar.setVisibility(View.GONE);
                                                                        }
                                                                    });
                                                                }
                                                            }, timer, TimeUnit.SECONDS);
                                                        }
                                                    });
                                            return false;
                                        }
                                    });


                                    llLikeModificar2.addView(tvIgnore);
                                    count_Ignored += 1;
                                }
                            }

                            // The same attach-once rule as the likes column: only a newly created
                            // column is added to llBloqueModificar.
                            if (findViewById(idSeleccionIgnores) == null) {
                                llBloqueModificar.addView(llLikeModificar2);
                            }
                            if (fichaIgnorada_likeOut.fichaIgnorada != null && fichaIgnorada_likeOut.fichaIgnorada.size() == 0) {
                                llBloqueModificar.removeView(findViewById(idSeleccionIgnores));
                            }
                        }

                        // The whole block is hidden only when both arrays exist and are empty. If
                        // either field is null the block stays visible; for example, an empty
                        // likeOut with a missing fichaIgnorada gives VISIBLE.
                        if ((fichaIgnorada_likeOut.likeOut != null && fichaIgnorada_likeOut.likeOut.size() == 0) && (fichaIgnorada_likeOut.fichaIgnorada != null && fichaIgnorada_likeOut.fichaIgnorada.size() == 0)) {
                            findViewById(R.id.llBloqueGeneralModificar).setVisibility(LinearLayout.GONE);
                        } else {
                            findViewById(R.id.llBloqueGeneralModificar).setVisibility(LinearLayout.VISIBLE);
                        }
                    }
                }
            }
        });
    }
    /**
     * Removes one photo: it reads the Fichas document, drops the image's path from nombresImg and
     * writes the shorter list back, then deletes the file from Storage and resets the slot.
     * imageName is a full storage path as returned by getPath. ll is the slot container from
     * getParent, and its children differ by orientation.
     */
    public void deleteSelectedImg(String imageName, String emailAccount, int orientation, LinearLayout ll){
        // getPath returns a path with a leading slash, and stripping /images/ leaves the form kept
        // in nombresImg. For route prefix P, email E and file N, /images/PE/N becomes PE/N, the
        // same string onActivityResult adds with getRuta()+emailAccount+"/"+namePhoto.
        String imageNameFB= imageName.replace("/images/","");
        tvInfo= (TextView) findViewById(R.id.tvInfo);
        // Every call replaces the shared executor with a new one; the old one ends once the hides
        // already scheduled on it have run.
        schedule.shutdown();
        // The new executor takes every hide task scheduled from now on, including those in this
        // call's callbacks.
        schedule = Executors.newSingleThreadScheduledExecutor();

        db.collection("Fichas").document(emailAccount).get()
        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot value) {
                // The ficha is read once per tap, so the list update below does not run this again.
                final Ficha fichaModificar= value.toObject(Ficha.class);
                // The removal edits this local list, and the update below replaces the whole
                // nombresImg field with it.
                List<String> imagePaths_FB= fichaModificar.nombresImg;

                    // At least one image must remain on the profile
                    if (imagePaths_FB.size()>1){
                        // remove needs an exact match with the stripped path and takes out only
                        // its first occurrence. When nothing matches, nothing is written, deleted
                        // or shown.
                        if (imagePaths_FB.remove(imageNameFB)){
                            db.collection("Fichas").document(emailAccount)
                                    .update("nombresImg", imagePaths_FB)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // A failed update is shown by the failure listener
                                            // below, and the stored file is kept.
                                            if (!task.isSuccessful()) {
                                                return;
                                            }
                                            StorageReference mStorage;
                                            // If the stripped name contains the email, the
                                            // original full path is used; otherwise the file is
                                            // looked for under images/<email>/. Both callers in
                                            // this class pass getPath results, which include the
                                            // email folder, so they take the first branch.
                                            if (imageNameFB.contains(emailAccount)){
                                                mStorage= storage.getReference().child(imageName);
                                            }
                                            else{
                                                mStorage= storage.getReference().child("images/"+emailAccount+"/"+imageName);
                                            }

                                            // onComplete runs after success and after failure
                                            // alike, so the slot below is reset and the removal
                                            // text shown in both cases.
                                            mStorage.delete()
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            tvInfo.setVisibility(View.VISIBLE);
                                                            tvInfo.setText(getResources().getString(R.string.tvEstadoEliminar));

                                                            // The slot's views are found by position. In
                                                            // portrait, ll holds the ImageView and a vertical
                                                            // layout with the caption and delete link; in
                                                            // landscape, ll holds all three directly, as
                                                            // onCreate builds them.
                                                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                                                ivFotografia= (ImageView) ll.getChildAt(0);

                                                                LinearLayout llInstructions;
                                                                llInstructions = (LinearLayout) ll.getChildAt(1);
                                                                tvFotografia= (TextView) llInstructions.getChildAt(0);
                                                                tvEliminarFoto= (TextView) llInstructions.getChildAt(1);
                                                            }
                                                            else {
                                                                ivFotografia= (ImageView) ll.getChildAt(0);
                                                                tvFotografia= (TextView) ll.getChildAt(1);
                                                                tvEliminarFoto= (TextView) ll.getChildAt(2);
                                                            }
                                                            // Restoring the placeholder, the default caption and
                                                            // a hidden delete link returns the slot to how
                                                            // onCreate built it. The ImageView keeps its id and
                                                            // click listener, so the slot can be filled again.
                                                            VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_cuadroimagen, mContext.getTheme());

                                                            ivFotografia.setImageDrawable(drawable);
                                                            tvFotografia.setText(getResources().getString(R.string.tvHowImagen));
                                                            tvEliminarFoto.setVisibility(View.GONE);
                                                            // Clears the removal message after timer seconds on
                                                            // the new executor, posting to the UI thread.
                                                            schedule.schedule(new Runnable() {
                                                                public void run() {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            tvInfo.setVisibility(View.GONE);
                                                                        }
                                                                    });
                                                                }
                                                            }, timer	, TimeUnit.SECONDS);
                                                        }

                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception exception) {
                                                            // Uh-oh, an error occurred!
                                                        }
                                                    });
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                // Belongs to the nombresImg update. It shows the error text in
                                // tvInfo for timer seconds, and the stored file is left in place.
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    tvInfo.setVisibility(View.VISIBLE);
                                    tvInfo.setText(getResources().getString(R.string.tvEstadoEliminarError));

                                    schedule.schedule(new Runnable() {
                                        public void run() {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    tvInfo.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }, timer, TimeUnit.SECONDS);
                                }
                            });

                            // Shown as soon as the update is started, before Firestore answers,
                            // and hidden after timer seconds. A later success or error text
                            // overwrites it.
                            tvInfo.setVisibility(View.VISIBLE);
                            tvInfo.setText(getResources().getString(R.string.tvEstadoEliminar));

                            schedule.schedule(new Runnable() {
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            tvInfo.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }, timer, TimeUnit.SECONDS);
                        }
                    }
                    else{
                        // With one image or none listed, nothing is removed and the limit message
                        // is shown instead.
                        tvInfo.setVisibility(View.VISIBLE);
                        tvInfo.setText(getResources().getString(R.string.tvEstadoLimite));

                        schedule.schedule(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvInfo.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, timer, TimeUnit.SECONDS);
                    }
            }
        });
    }

    /**
     * Finds the slot container whose ImageView id equals the number read from a file name, walking
     * llBloqueFotos from child 1. In portrait each child is a slot and is returned itself; in
     * landscape each child is a row, and the matching column inside it is returned. When no slot
     * matches, portrait gives a new empty LinearLayout and landscape gives null.
     */
    public View getParent(String tagName, int orientation){
        LinearLayout llupdate = null;
        // The first number in the name is the id of the image view
        String[] llUpdateID= tagName.split("[^0-9]");

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            llupdate= new LinearLayout(mContext);
            // Child 0 of llBloqueFotos is skipped, so the search starts at the first child after
            // it.
            for (int cont_tag=1;cont_tag<llBloqueFotos.getChildCount();cont_tag++) {
                LinearLayout tempView = (LinearLayout) llBloqueFotos.getChildAt(cont_tag);

                // Index 1 of the split is the value used. For a name such as 12345_2.jpg the split
                // gives [12345, 2], so slot 2 is sought; an empty or missing element at index 1
                // makes parseInt or the array access throw.
                if (tempView.getChildAt(0).getId()==Integer.parseInt(llUpdateID[1])){
                    llupdate= tempView;
                }
            }
        }
        else {
            for (int cont_tag = 1; cont_tag < llBloqueFotos.getChildCount(); cont_tag++) {
                LinearLayout tempView = (LinearLayout) llBloqueFotos.getChildAt(cont_tag);

                for (int cont_tagsub = 0; cont_tagsub < tempView.getChildCount(); cont_tagsub++) {
                    LinearLayout tempView2 = (LinearLayout) tempView.getChildAt(cont_tagsub);

                    if (tempView2.getChildAt(0).getId() == Integer.parseInt(llUpdateID[1])) {
                        // The ImageView's parent is tempView2 itself, so the returned layout is
                        // the column holding image, caption and delete link.
                        llupdate = (LinearLayout) tempView2.getChildAt(0).getParent();
                    }
                }
            }
        }
        return llupdate;
    }

    /**
     * Read by onActivityResult to name the upload after the slot tapped last.
     */
    public int getViewID() {
        return viewID;
    }

    /**
     * Handles the reply to the gallery pick that a slot tap starts. It compresses the image twice,
     * uploads the larger copy to the account's folder, and on success fills the slot with the
     * thumbnail, today's date and a delete link, and adds the path to nombresImg. Any other
     * request code, a cancelled pick or null data does nothing beyond the super call and the
     * tvInfo lookup.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tvInfo= (TextView) findViewById(R.id.tvInfo);
        // The slot id is part of the name, so uploading again into the same slot writes the same
        // path and replaces the file. For slot 2 the name ends in _2.jpg, which getParent later
        // reads back.
        String namePhoto= accountID+"_"+getViewID()+".jpg";

        // Built before the request check, so the upload and the delete link set below share one
        // reference.
        StorageReference storageRef= storage.getReference("images/"+Signup_v2.getRuta()+emailAccount+"/"+namePhoto);

        if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();

            try {
                // The uploaded bytes come from size IMAGE_SIZE. A second call with newWidth gives
                // a smaller source, which scaleBitmap then sizes to newWidth pixels wide for the
                // slot.
                byte[] b = new Signup_v2().comprimirBitmap(activity, selectedImage, IMAGE_SIZE);

                scaledBitmap= scaleBitmap(new Signup_v2().comprimirBitmap(activity, selectedImage, newWidth));

                // The raw OnCompleteListener and Task types leave the result untyped; only success
                // is checked before the slot is filled.
                storageRef.putBytes(b).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        // A failed upload is shown by the failure listener below.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        tvInfo.setVisibility(View.VISIBLE);
                        tvInfo.setText(getResources().getString(R.string.textoEstadoImg));
                        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                        SimpleDateFormat simpleDateFormat= new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

                        // The slot is found again from the file name, through the same id rule
                        // that getParent applies to listed images.
                        LinearLayout llSelected= (LinearLayout) getParent(namePhoto, orientation);

                        ImageView ivPosition2; TextView tvPosition2, tvPosition3;
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            ivPosition2= (ImageView) llSelected.getChildAt(0);

                            LinearLayout llInstructions;
                            llInstructions = (LinearLayout) llSelected.getChildAt(1);
                            tvPosition2= (TextView) llInstructions.getChildAt(0);
                            tvPosition3= (TextView) llInstructions.getChildAt(1);
                        }
                        else {
                            ivPosition2= (ImageView) llSelected.getChildAt(0);
                            tvPosition2= (TextView) llSelected.getChildAt(1);
                            tvPosition3= (TextView) llSelected.getChildAt(2);
                        }

                        // arrayUnion adds the path only if nombresImg does not hold it yet, so
                        // replacing a slot's photo keeps a single entry.
                        db.collection("Fichas").document(emailAccount)
                                .update("nombresImg", FieldValue.arrayUnion(Signup_v2.getRuta()+emailAccount+"/"+namePhoto))
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                    }
                                });

                        // scaledBitmap holds the thumbnail made before the upload started; it is
                        // shown only once the upload has succeeded.
                        ivPosition2.setImageBitmap(scaledBitmap);

                        // The date shown is the device's current day, formatted as MMM d, yyyy in
                        // the default locale.
                        tvPosition2.setText(String.format(getResources().getString(R.string.imageUploaded), simpleDateFormat.format(calendar.getTimeInMillis())));

                        tvPosition3.setVisibility(View.VISIBLE);
                        // Shows the delete link for the new photo, which passes the full storage
                        // path as the listed images do.
                        tvPosition3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The delete handler receives the full storage path, as for the
                                // images listed in onCreate.
                                deleteSelectedImg(storageRef.getPath(), emailAccount, orientation, llSelected);
                            }
                        });

                        // Clears the upload message after timer seconds, posting to the UI thread.
                        schedule.schedule(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvInfo.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, timer, TimeUnit.SECONDS);

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Uh-oh, an error occurred!
                        tvInfo.setVisibility(View.VISIBLE);
                        tvInfo.setText(getResources().getString(R.string.textoEstadoImgError));

                        schedule.schedule(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        tvInfo.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, timer, TimeUnit.SECONDS);
                    }
                });
            } catch (Exception e) {
                // A compression error shows the error text but schedules no hide, so the text
                // stays until another message replaces it.
                e.printStackTrace();
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(getResources().getString(R.string.textoEstadoImgError));
            }
        }
    }

    /**
     * Reads the account from the intent, builds the empty slots and starts the likes and ignores
     * listener. It then lists the account's Storage folder and fills each slot whose id matches a
     * stored file name. The slots must exist before the listing callbacks run, because getParent
     * searches llBloqueFotos for them.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.perfil);

        mContext= this;
        activity= this;

        Fresco.initialize(this);

        Intent perfil= getIntent();
        // emailAccount from the intent is used in every Firestore and Storage path below.
        emailAccount= perfil.getStringExtra("emailAccount");
        accountID= perfil.getStringExtra("accountID");
        nombreAccount= perfil.getStringExtra("nombreAccount");

        llBloqueFotos= (LinearLayout) findViewById(R.id.llBloqueFotos);
        llBloqueModificar= (LinearLayout) findViewById(R.id.llBloqueModificar);
        tvEstadoModificar= (TextView) findViewById(R.id.tvEstadoModificar);
        btnMenor= (Button) findViewById(R.id.btnMenor);
        btnMayor= (Button) findViewById(R.id.btnMayor);
        etMin= (EditText) findViewById(R.id.etMin);
        etMax= (EditText) findViewById(R.id.etMax);
        btnClose= (Button) findViewById(R.id.btnClose);
        btnClose.setText(getResources().getString(R.string.btnClose));

        // Started before schedule and buscar_v2 are assigned; its callbacks use both of them.
        fetchLikesnIgnores();
        schedule = Executors.newSingleThreadScheduledExecutor();
        // Read once here. The slot layout and every later lookup by child position depend on this
        // value, so it must match the layout built below.
        orientation = getResources().getConfiguration().orientation;
        // The folder listed below; uploads in onActivityResult go to the same
        // images/<route><email>/ prefix.
        StorageReference imagesRef = storage.getReference("images/"+ Signup_v2.getRuta()+emailAccount+"/");

        // Builds limiteImages slots with ImageView ids 0, 1, 2 and 3 in turn. Each id also serves
        // as the slot number in the name its uploads get.
        for (int cont=0; cont<limiteImages; cont++){
            ivFotografia= new ImageView(mContext);
            // 200 by 200 pixels, because LayoutParams sizes are given in pixels.
            ivFotografia.setLayoutParams(new LinearLayout.LayoutParams(200,200));
            tvFotografia= new TextView(mContext);
            tvFotografia.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            tvEliminarFoto = new TextView(new ContextThemeWrapper(mContext, R.style.tvEliminarFotoPerfil));

            ivFotografia.setId(idImageView);
            VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_cuadroimagen, mContext.getTheme());
            ivFotografia.setImageDrawable(drawable);

            // Stores the tapped ImageView's id before the gallery opens; onActivityResult reads it
            // back through getViewID.
            ivFotografia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    setViewID(view.getId());
                    startActivityForResult(galleryIntent, RESULT_LOAD_IMG);
                }
            });
            tvFotografia.setText(getResources().getString(R.string.tvHowImagen));

            // Portrait gives one horizontal child of llBloqueFotos per slot: the image first, then
            // a vertical column with caption and delete link. getParent and deleteSelectedImg rely
            // on this child order.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                llColFotos = new LinearLayout(new ContextThemeWrapper(mContext, R.style.llColFotos));
                llColFotos.setPadding(0,5,0,5);
                llColFotos.addView(ivFotografia);

                llVertFotos = new LinearLayout(new ContextThemeWrapper(mContext, R.style.llVertFotos));
                llVertFotos.setPadding(20,0,20,0);
                llVertFotos.setOrientation(LinearLayout.VERTICAL);

                llVertFotos.addView(tvFotografia);
                llVertFotos.addView(tvEliminarFoto);
                llColFotos.addView(llVertFotos);

                llBloqueFotos.addView(llColFotos);
            }
            else {
                // Two images per row in landscape
                if (cont%2==0) {
                    // Even slots 0 and 2 start a new row. Odd slots 1 and 3 attach that row to
                    // llBloqueFotos before adding their own column, so slots 0 and 1 share the
                    // first row and slots 2 and 3 the second.
                    llColFotos = new LinearLayout(mContext);
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ll.gravity = Gravity.CENTER;
                    llColFotos.setLayoutParams(ll);
                }
                else{
                    llBloqueFotos.addView(llColFotos);
                }

                // Each landscape slot is one vertical column holding the image, caption and delete
                // link as children 0, 1 and 2.
                llVertFotos = new LinearLayout(mContext);
                llVertFotos.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams llvert = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llvert.setMargins(10,0,10,0);
                llVertFotos.setLayoutParams(llvert);
                llVertFotos.setOrientation(LinearLayout.VERTICAL);

                llVertFotos.addView(ivFotografia);
                llVertFotos.addView(tvFotografia);
                llVertFotos.addView(tvEliminarFoto);
                llColFotos.addView(llVertFotos);
            }
            idImageView+=1;
        }
        // Reset once all slots have ids, so the counter starts from 0 again.
        idImageView = 0;

        // The folder is listed once per slot, and each callback takes only the item at its own
        // index. With three stored images, callbacks 0 to 2 fill a slot and callback 3 does
        // nothing. The slot filled is chosen by the number in the file name, not by the list
        // index.
        for (int cont=0;cont<limiteImages;cont++){
            final int int_cont=cont;
            imagesRef.list(limiteImages).addOnSuccessListener((ListResult result) -> {
                                if (int_cont < result.getItems().size()) {
                                    final StorageReference fireImage=result.getItems().get(int_cont);
                                    // getParent turns the file name into the slot whose ImageView
                                    // id matches the number in it.
                                    LinearLayout llUpdate= (LinearLayout) getParent(fireImage.getName(), orientation);

                                    ImageView ivPosition;
                                    TextView tvPosition2, tvPosition3;

                                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                        ivPosition= (ImageView) llUpdate.getChildAt(0);

                                        LinearLayout llInstructions;
                                        llInstructions = (LinearLayout) llUpdate.getChildAt(1);
                                        tvPosition2= (TextView) llInstructions.getChildAt(0);
                                        tvPosition3= (TextView) llInstructions.getChildAt(1);
                                    }
                                    else {
                                        ivPosition= (ImageView) llUpdate.getChildAt(0);
                                        tvPosition2= (TextView) llUpdate.getChildAt(1);
                                        tvPosition3= (TextView) llUpdate.getChildAt(2);
                                    }
                                    // A file larger than ONE_MEGABYTE fails to download, and its
                                    // slot keeps the placeholder.
                                    fireImage.getBytes(ONE_MEGABYTE).addOnSuccessListener((byte[] bytes) -> {
                                            // The shared scaledBitmap is read again in this same
                                            // callback, before any other download can replace it.
                                            scaledBitmap=scaleBitmap(bytes);

                                            final TextView finalTvPosition3 = tvPosition3,
                                                finalTvPosition2 = tvPosition2;

                                            // The delete link and date appear only once the
                                            // metadata arrives; the date is the file's creation
                                            // time in Storage.
                                            fireImage.getMetadata().addOnSuccessListener((StorageMetadata storageMetadata) -> {
                                                    SimpleDateFormat simpleDateFormat= new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

                                                    finalTvPosition3.setVisibility(View.VISIBLE);
                                                    finalTvPosition3.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // getPath gives the full path with a leading slash,
                                                            // the form deleteSelectedImg strips down to the
                                                            // nombresImg entry.
                                                            deleteSelectedImg(fireImage.getPath(), emailAccount, orientation, llUpdate);
                                                        }
                                                    });

                                                    finalTvPosition2.setText(String.format(getResources().getString(R.string.imageUploaded), simpleDateFormat.format(storageMetadata.getCreationTimeMillis())));
                                            });

                                            ivPosition.setTag(fireImage.getName());
                                            ivPosition.setImageBitmap(scaledBitmap); // for updating your image view
                                    });
                                }
                        });
        }

        buscar_v2= new Buscar_v2();
        // The age-range fields and buttons go to Buscar_v2 together with the account. This is also
        // the buscar_v2 instance used by the likes column callbacks.
        buscar_v2.setRangoEdad(activity, new EditText[]{etMin, etMax}, new Button[]{btnMenor, btnMayor}, emailAccount);

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // finish comes first, then Buscar_v2 is started with the three extras this screen
                // received, so the next screen has the same account.
                activity.finish();
                Intent change_activity = new Intent(activity, Buscar_v2.class);

                change_activity.putExtra("emailAccount", emailAccount);
                change_activity.putExtra("nombreAccount", nombreAccount);
                change_activity.putExtra("accountID", accountID);

                startActivity(change_activity);
            }
        });
    }

    /**
     * Only the bitmaps the two fields point to last are recycled. The ficha listener ends here.
     */
    @Override
    public void onDestroy() {
        // Removing the registration stops snapshots from arriving after the views are gone.
        super.onDestroy();
        if (listenerFicha != null) {
            listenerFicha.remove();
        }
        // Recycle the original bitmap
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        // Recycle the scaled bitmap
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
    }

    /**
     * Decodes image bytes and scales them to newWidth pixels wide with the aspect ratio kept,
     * without filtering. A 600 by 300 image has ratio 2.0 and height 130 / 2.0 = 65; a 300 by 600
     * image has ratio 0.5 and height 260. The full-size decode stays in originalBitmap for
     * onDestroy to recycle.
     */
    public Bitmap scaleBitmap(byte[] bytes){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // false is the default and makes decodeByteArray return the full pixels, not only the
        // bounds.
        options.inJustDecodeBounds = false;
        originalBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Get the original bitmap dimensions
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // Calculate the aspect ratio
        float aspectRatio = (float) originalWidth / originalHeight;

        // Calculate the new height based on the desired width and aspect ratio
        int newHeight = Math.round(newWidth / aspectRatio);
        // Create a scaled bitmap while preserving the aspect ratio
        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);
    }

    /**
     * Called from each slot's click listener just before the gallery is opened.
     */
    public void setViewID(int viewID) {
        this.viewID = viewID;
    }
}
