package com.belrador.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.belrador.db.filtro;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.spellsdd5.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * "All spells" section of the drawer. A two-page pager: page 0 is the filter form (FrgFiltro) and
 * page 1 the spell list (FrgAllSpells), which is shown first.
 * The children only act in onResume, so the filter travels through their argument bundles and
 * this fragment calls onResume on the page that gets selected.
 */
public class FragmentAllSpells extends Fragment {

    public static final int PAGE_FILTRO = 0;
    public static final int PAGE_LISTA = 1;

    // FrgFiltro.java and FrgAllSpells.java use these public: setCurrentItem(0/1)
    public ViewPager pager;
    private AllSpellsPagerAdapter adapter;

    public FragmentAllSpells() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_spells, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.pager_all_spells);
        // Children of this fragment: both pages call getParentFragment()
        adapter = new AllSpellsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The list first; the listener is added afterwards so this does not reload anything
        pager.setCurrentItem(PAGE_LISTA, false);

        // setCurrentItem calls onPageSelected before returning. FrgAllSpells relies on that:
        // "More filters" moves to page 0 and only then clears its DEFAULT_VALUE.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PasarFiltro(position);
            }
        });

        return rootView;
    }

    /**
     * Moves the filter between the two argument bundles and reloads the selected page.
     * Page 1: the filter applied on page 0 (APPLY) replaces the list's FILTRO.
     * Page 0: the list's current filter and its DEFAULT_VALUE go to the filter page.
     */
    private void PasarFiltro(int position) {
        Fragment frgFiltro = adapter.getItemAt(PAGE_FILTRO);
        Fragment frgLista = adapter.getItemAt(PAGE_LISTA);

        if (position == PAGE_LISTA) {
            if (frgLista == null || frgLista.getArguments() == null)
                return;

            if (frgFiltro != null && frgFiltro.getArguments() != null) {
                Bundle argsFiltro = frgFiltro.getArguments();
                if (argsFiltro.getBoolean("APPLY", false)) {
                    Serializable f = argsFiltro.getSerializable("FILTRO");
                    if (f != null) {
                        frgLista.getArguments().putSerializable("FILTRO", copiar(f));
                        // The list no longer shows the default filter
                        frgLista.getArguments().putBoolean("DEFAULT_VALUE", false);
                    }
                    argsFiltro.putBoolean("APPLY", false);
                }
            }

            if (tieneVista(frgLista))
                frgLista.onResume();

        } else if (position == PAGE_FILTRO) {
            if (frgFiltro == null || frgFiltro.getArguments() == null)
                return;

            Bundle argsFiltro = frgFiltro.getArguments();
            if (frgLista instanceof FrgAllSpells) {
                filtro f = ((FrgAllSpells) frgLista).getFiltro();
                if (f != null)
                    argsFiltro.putSerializable("FILTRO", copiar(f));
                if (frgLista.getArguments() != null)
                    argsFiltro.putBoolean("DEFAULT_VALUE", frgLista.getArguments().getBoolean("DEFAULT_VALUE", false));
            }

            if (tieneVista(frgFiltro))
                frgFiltro.onResume();
        }
    }

    /**
     * Both pages dereference their views in onResume.
     */
    private static boolean tieneVista(Fragment f) {
        return f.isAdded() && f.getView() != null;
    }

    /**
     * Each page gets its own copy, so unapplied edits on the filter page don't reach the list
     * (FrgFiltro changes its filter in place).
     */
    private static Serializable copiar(Serializable obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.close();
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            Serializable copia = (Serializable) ois.readObject();
            ois.close();
            return copia;
        } catch (Exception e) {
            // Falls back to sharing the same object
            return obj;
        }
    }

    /**
     * Returns the current page: 0 (filters) tells MainActivity to go back to the list.
     */
    public int onBackPressed() {
        return pager.getCurrentItem();
    }

    private FrgAllSpells getLista() {
        if (adapter == null)
            return null;
        Fragment f = adapter.getItemAt(PAGE_LISTA);
        if (f instanceof FrgAllSpells)
            return (FrgAllSpells) f;
        return null;
    }

    // Action mode of the list (MainActivity)

    public void EliminarSpell() {
        FrgAllSpells lista = getLista();
        if (lista != null)
            lista.EliminarSpell();
    }

    public void SeleccionarAllSpells() {
        FrgAllSpells lista = getLista();
        if (lista != null)
            lista.SeleccionarAllSpells();
    }

    public void CopySpell() {
        FrgAllSpells lista = getLista();
        if (lista != null)
            lista.CopySpell();
    }

    public void EditSpell() {
        FrgAllSpells lista = getLista();
        if (lista != null)
            lista.EditSpell();
    }

    public void ShareSpell() {
        FrgAllSpells lista = getLista();
        if (lista != null)
            lista.ShareSpell();
    }

    public boolean IsActionModeShowing() {
        FrgAllSpells lista = getLista();
        return lista != null && lista.isActionModeShowing;
    }

    public void clearSeleccionSpells() {
        FrgAllSpells lista = getLista();
        if (lista != null)
            lista.clearSeleccionSpells();
    }

    /**
     * Page 0 = FrgFiltro, page 1 = FrgAllSpells. Both get an empty, non-null bundle: FrgFiltro
     * keeps its default parent "ALL" and FrgAllSpells its default type "SPELL".
     */
    private static class AllSpellsPagerAdapter extends CacheFragmentStatePagerAdapter {

        AllSpellsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected Fragment createItem(int position) {
            Fragment fragment;
            if (position == PAGE_FILTRO) {
                fragment = new FrgFiltro();
            } else {
                fragment = new FrgAllSpells();
            }
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
