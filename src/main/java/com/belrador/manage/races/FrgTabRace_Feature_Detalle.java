/*
 * Lists the features handed in under FEATURE_SELECCIONADO, grouped by level. Each group starts
 * with a header row, and the rows are built as spell objects so SpellByClassAdapter can show them.
 * onResume loads the list once per CARGAR argument. Tapping a row maps the list position back to
 * the feature's index and opens ActivityFeature in edit mode. FeatureRemovido changes a feature's
 * state and rebuilds the rows, and only ADD or EDIT features appear.
 */
package com.belrador.manage.races;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrador.db.DBHelper;
import com.belrador.db.feature;
import com.belrador.db.spell;
import com.belrador.manage.clases.SpellByClassAdapter;
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class FrgTabRace_Feature_Detalle extends Fragment {
    DBHelper db;
    ArrayList<feature> FeatureSeleccionado=new ArrayList<>();
    ListView listView;
    SpellByClassAdapter spellAdapter;
    ArrayList<spell>ListaSpells=new ArrayList<>();
    /**
     * ListaPosicionCabecera holds the row positions of header rows. ListaPosicionOriginales holds,
     * for each feature row in display order, that feature's index in FeatureSeleccionado.
     */
    ArrayList<Integer> ListaPosicionCabecera=new ArrayList<>();
    ArrayList<Integer> ListaPosicionOriginales=new ArrayList<>();
    boolean onResumenCargado=false;
    LevelManager mLevelManager=new LevelManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slots, container, false);
        listView = view.findViewById(R.id.listViewSlots);

        db=new DBHelper(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent intent=new Intent(getActivity(), ActivityFeature.class);
                intent.putExtra("FEATURE",FeatureSeleccionado.get(ObtenerPosicionReal(position)));
                intent.putExtra("EDIT_MODE",true);
                intent.putExtra("TIPO","race");
                startActivityForResult(intent,2);

            }
        });
        return view;

    }
    public void LlenarLista() {


        int minimo=buscarMinimoLevel();
        int maximo=buscarMaximoLevel();
        // Walks levels from lowest to highest and scans the whole list at each level, so features
        // keep their input order within a level. For [A lvl1 ADD, B lvl3 EDIT, C lvl1 EDIT] the
        // rows are header1, A, C, header3, B, with headers [0,3] and originals [0,2,1]. An empty
        // list gives minimum 100 and maximum -1, so no rows are built.
        ListaPosicionCabecera.clear();
        ListaPosicionOriginales.clear();
        ListaSpells.clear();

        // group features by level, with a header row (negative id) before each level
        int id=-1;
        int i=minimo;
        while(i<=maximo){
            boolean cabecera=false;
            int contador=0;
            for(feature s:FeatureSeleccionado) {
                if(s.getLevel()==i){
                    if(s.getEstado().equals("ADD") ||  s.getEstado().equals("EDIT")) {
                        ListaPosicionOriginales.add(contador);
                        // A level gets a header only when it has a visible feature. Header ids
                        // count down from -1 so they never match a feature id.
                        if (!cabecera) {
                            cabecera = true;
                            spell fheader = new spell(id, "Feature " +mLevelManager.obtenerDescripcionLevel(s.getLevel(),false), "", s.getLevel(), "", "", "", "", "", "", "", 0, 0, 0,0,0,0,0,0,0,"",true,"",false,false);

                            ListaPosicionCabecera.add(ListaSpells.size());
                            ListaSpells.add(fheader);

                            id--;

                        }

                        spell s2 = new spell(s.getId(), s.getName(), "", s.getLevel(), "", "", "", "", s.getDescription(), "", "", 0, 0, 0,0,0,0,0,0,0,"",false,"",false,false);
                        ListaSpells.add(s2);

                    }


                }
                contador++;
            }


            i++;
        }

        spellAdapter = new SpellByClassAdapter(ListaSpells, getActivity(),this,"feature_race",null);
        spellAdapter.notifyDataSetChanged();

        listView.setAdapter(spellAdapter);





    }

    @Override
    public void onResume() {
        super.onResume();

        // The arguments are cleared after loading, so returning to this fragment keeps the list
        // built last instead of reloading it.
        if (getArguments().size()>0){
            onResumenCargado=getArguments().getBoolean("CARGAR",false);
            if (onResumenCargado) {
                onResumenCargado = false;
                FeatureSeleccionado = (ArrayList<feature>) getArguments().getSerializable("FEATURE_SELECCIONADO");
                if(FeatureSeleccionado!=null){

                    LlenarLista();


                }

                getArguments().clear();
            }
        }
    }

    /**
     * Subtracts the headers that come before the tapped row and then looks up the original index.
     * Using the example above, row 4 has headers 0 and 3 before it, giving 2 and then originals[2]
     * = 1, which is B. A tapped header maps to the first feature of its level.
     */
    private int ObtenerPosicionReal(int posicionSeleccionada) {
        int nuevaPosicion=posicionSeleccionada;
        for(int i2=0; i2<ListaSpells.size(); i2++){

            for(int i3=0;(i3< ListaPosicionCabecera.size() && i2 < posicionSeleccionada);i3++){

                if(i2==ListaPosicionCabecera.get(i3)){
                    nuevaPosicion--;
                }

            }

        }

        return ListaPosicionOriginales.get(nuevaPosicion);
    }

    /**
     * A feature added in this session (ADD) becomes DISCARD, and one that already existed (EDIT)
     * becomes DELETE. Both drop out of the rebuilt list, and any other state is left unchanged.
     */
    public void FeatureRemovido(int posicion) {
        posicion=ObtenerPosicionReal(posicion);
        if (FeatureSeleccionado.get(posicion).getEstado().equals("ADD")){
            FeatureSeleccionado.get(posicion).setEstado("DISCARD");

        }else{
            if (FeatureSeleccionado.get(posicion).getEstado().equals("EDIT")) {
                FeatureSeleccionado.get(posicion).setEstado("DELETE");
            }

          }

        LlenarLista();


    }


    /**
     * Levels are taken from every feature, including hidden ones. A level with only hidden
     * features is scanned but gets no header.
     */
    private int buscarMinimoLevel() {

        int menor=100;
        for(feature s:FeatureSeleccionado) {

            if(s.getLevel()< menor){
                menor=s.getLevel();

            }

            }
        return menor;
    }

    private int buscarMaximoLevel() {

        int Mayor=-1;
        for(feature s:FeatureSeleccionado) {

            if(s.getLevel()> Mayor){
                Mayor=s.getLevel();

            }

        }
        return Mayor;
    }


}
