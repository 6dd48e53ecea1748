package com.belrador.utils;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Base de los fragments de los tabs. Las listas llevan una vista de padding como header,
 * que queda en la posicion 0.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Agrega headerView como header de la lista (posicion 0), sin que se pueda seleccionar.
     * Debe llamarse antes de setAdapter.
     */
    protected void setDummyDataWithHeader(ListView listView, View headerView) {
        listView.addHeaderView(headerView, null, false);
    }
}
