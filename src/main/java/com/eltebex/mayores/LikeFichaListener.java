package com.eltebex.mayores;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores a like from the device user on another user's ficha: the device user is added to the
 * other ficha's likeIn list, the other user to the device's likeOut list, and the list is reloaded.
 */
class LikeFichaListener implements OnCompleteListener<DocumentSnapshot> {
    final Buscar_v2 buscarV2;
    final String emailUsuario;
    final Buscar_v2.BuscarPagerAdapter mBuscarPagerAdapter;
    final Map<String, Object> mapPending;
    final String emailDevice;
    final Activity activity;
    final int mes;
    final int position;

    LikeFichaListener(Buscar_v2 buscarV2, String emailUsuario, Buscar_v2.BuscarPagerAdapter mBuscarPagerAdapter,
            Map<String, Object> mapPending, String emailDevice, Activity activity, int mes, int position) {
        this.buscarV2 = buscarV2;
        this.emailUsuario = emailUsuario;
        this.mBuscarPagerAdapter = mBuscarPagerAdapter;
        this.mapPending = mapPending;
        this.emailDevice = emailDevice;
        this.activity = activity;
        this.mes = mes;
        this.position = position;
    }

    /**
     * Nothing is written unless task.isComplete() holds. The device user's ficha read here supplies
     * likeOut, fichaIgnorada and likesLeft.
     */
    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isComplete()) {
            final Ficha fichaDevice = task.getResult().toObject(Ficha.class);
            // The other user's ficha is read next, so both fichas are in hand before either list
            // is changed.
            buscarV2.db.collection("Fichas").document(emailUsuario).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    final Ficha fichaUsuario = documentSnapshot.toObject(Ficha.class);

                    List<String> likeInList = fichaUsuario.likeIn;
                    List<String> likeOutList = fichaDevice.likeOut;
                    List<String> ignoreList = fichaDevice.fichaIgnorada;

                    // A missing likeIn list starts with the device user as its only entry. An
                    // existing list gains the name at most once, and not when the device's
                    // fichaIgnorada holds the other user; then only the adapter is refreshed.
                    if (likeInList == null) {
                        likeInList = new ArrayList<>();
                        likeInList.add(fichaDevice.nombreUsuario);
                    } else if (!likeInList.contains(fichaDevice.nombreUsuario)) {
                        if (ignoreList != null && ignoreList.contains(fichaUsuario.nombreUsuario)) {
                            mBuscarPagerAdapter.notifyDataSetChanged();
                        } else {
                            likeInList.add(fichaDevice.nombreUsuario);
                        }
                    }

                    // The same rule applies to likeOut with the other user's name, checked against
                    // the device's own fichaIgnorada.
                    if (likeOutList == null) {
                        likeOutList = new ArrayList<>();
                        likeOutList.add(fichaUsuario.nombreUsuario);
                    } else if (!likeOutList.contains(fichaUsuario.nombreUsuario)) {
                        if (ignoreList != null && ignoreList.contains(fichaUsuario.nombreUsuario)) {
                            mBuscarPagerAdapter.notifyDataSetChanged();
                        } else {
                            likeOutList.add(fichaUsuario.nombreUsuario);
                        }
                    }

                    // Only likeIn goes into the other user's document, written whole even when
                    // unchanged.
                    mapPending.put("likeIn", likeInList);

                    buscarV2.db.collection("Fichas").document(emailUsuario).set(mapPending, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void v) {
                                }
                            });

                    // Clearing drops likeIn, so the map passed for the device's document holds
                    // only likeOut.
                    mapPending.clear();
                    mapPending.put("likeOut", likeOutList);

                    buscarV2.db.collection("Fichas").document(emailDevice).set(mapPending, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void v) {
                                    // likesLeft is keyed by the month as a string: mes 3 reads the
                                    // entry "3". The count shown is what is left after this like.
                                    Toast.makeText(activity, String.format(activity.getResources().getString(R.string.tvLikeFicha), fichaUsuario.nombreUsuario, fichaDevice.likesLeft.get(Integer.toString(mes)).intValue() - 1), Toast.LENGTH_LONG).show();
                                }
                            });

                    // The list is fetched again and the liked ficha's row is animated out at
                    // position.
                    buscarV2.getFichaDevice(new Buscar_v2.FichaDeviceCallBack() {
                        @Override
                        public void onCallBack(final Ficha ficha) {
                            buscarV2.fetchDatosOrden(new Buscar_v2.FichasCallBack() {
                                @Override
                                public void onCallBack(List<Ficha> list) {
                                    mBuscarPagerAdapter.updateListFichas(list);
                                    mBuscarPagerAdapter.notifyItemRemoved(position);
                                }
                            }, ficha, buscarV2.rangoMinimo, activity);
                        }
                    }, emailDevice);
                }
            });

        }
    }
}
