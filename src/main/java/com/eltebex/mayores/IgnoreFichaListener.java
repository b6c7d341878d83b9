/*
 * Handles the read of the account's own ficha by building the new fichaIgnorada list from it,
 * merging that list into the account's Fichas document and showing a toast once the write
 * succeeds. Right after issuing the write, it asks Buscar_v2 for the device ficha, then for the
 * ordered list built from it with rangoMinimo. It hands that list to the adapter and then marks
 * position as removed.
 */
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
 * Adds a user to the account's fichaIgnorada list and reloads the list of fichas.
 */
class IgnoreFichaListener implements OnCompleteListener<DocumentSnapshot> {
    final Buscar_v2 buscarV2;
    final String nombreUsuario;
    final Buscar_v2.BuscarPagerAdapter mBuscarPagerAdapter;
    /**
     * Entries already in this caller-owned map are written along with fichaIgnorada, since put
     * only adds to it.
     */
    final Map<String, Object> map;
    final String emailAccount;
    final Activity activity;
    final int position;

    IgnoreFichaListener(Buscar_v2 buscarV2, String nombreUsuario, Buscar_v2.BuscarPagerAdapter mBuscarPagerAdapter,
            Map<String, Object> map, String emailAccount, Activity activity, int position) {
        this.buscarV2 = buscarV2;
        this.nombreUsuario = nombreUsuario;
        this.mBuscarPagerAdapter = mBuscarPagerAdapter;
        this.map = map;
        this.emailAccount = emailAccount;
        this.activity = activity;
        this.position = position;
    }

    /**
     * Nothing is written unless task.isComplete() holds; the account's own ficha supplies fichaIgnorada and
     * likeOut.
     */
    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isComplete()) {
            final Ficha ficha = task.getResult().toObject(Ficha.class);
            List<String> ignoreList = ficha.fichaIgnorada;
            List<String> likeOuList = ficha.likeOut;
            if (ignoreList == null) {
                ignoreList = new ArrayList<>();
                ignoreList.add(nombreUsuario);
            } else {
                // The name is added at most once. When likeOut already holds it, nothing is added
                // and only the adapter is refreshed: fichaIgnorada [a], likeOut [b] and name b
                // leave fichaIgnorada as [a].
                if (!ignoreList.contains(nombreUsuario)) {
                    if (likeOuList != null && likeOuList.contains(nombreUsuario)) {
                        mBuscarPagerAdapter.notifyDataSetChanged();
                    } else {
                        ignoreList.add(nombreUsuario);
                    }
                }
            }

            // Reached on every branch, so the list is written back even when unchanged.
            map.put("fichaIgnorada", ignoreList);

            // Merging leaves fields absent from map untouched in the document.
            buscarV2.db.collection("Fichas").document(emailAccount).set(map, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            Toast.makeText(activity, String.format(activity.getResources().getString(R.string.tvIgnoreFicha), nombreUsuario), Toast.LENGTH_LONG).show();
                        }
                    });

            // The reload starts here, not from the success listener, so it does not wait for the
            // write.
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
            }, emailAccount);
        }
    }
}
