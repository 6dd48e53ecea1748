/*
 * Lists a feature list grouped by level, with one header row per level, by wrapping headers and
 * features as spell rows for SpellByClassAdapter. onResume takes the list from
 * FEATURE_SELECCIONADO and builds the rows once per CARGAR. Clicking a row opens ActivityFeature
 * for that feature, and FeatureRemovido changes a feature's state and rebuilds.
 * ListaPosicionCabecera and ListaPosicionOriginales, filled by LlenarLista, turn list rows back
 * into indexes of FeatureSeleccionado.
 */
package com.belrador.manage.clases;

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
import com.belrador.manage.feature.ActivityFeature;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class FrgTabClass_Feature_Detalle extends Fragment {

	ArrayList<feature> FeatureSeleccionado = new ArrayList <feature>();
	ArrayList <spell> ListaSpells = new ArrayList <spell>(); 
	SpellByClassAdapter spellAdapter;
	ListView listView ;
	DBHelper db;
	/**
	 * ListaPosicionCabecera holds the row index of each header; ListaPosicionOriginales holds, for
	 * each feature row in order, that feature's index in FeatureSeleccionado.
	 */
	ArrayList <Integer> ListaPosicionCabecera = new ArrayList <Integer>();
	ArrayList <Integer> ListaPosicionOriginales = new ArrayList <Integer>();
	boolean onResumenCargado = false;
	LevelManager mLevelManager = new LevelManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.slots, container, false);

		listView = (ListView) v.findViewById(R.id.listViewSlots);
		db = new DBHelper(getActivity());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int posicion, long arg3) 
			{
				Intent i = new Intent(getActivity(), ActivityFeature.class);
				// The clicked row is turned into an index in FeatureSeleccionado before the
				// feature is sent; the request code is 2.
				i.putExtra("FEATURE", FeatureSeleccionado.get(ObtenerPosicionReal(posicion)));
				i.putExtra("EDIT_MODE", true);
				i.putExtra("TIPO", "class");
				startActivityForResult(i, 2);
			}
		});

		return v;
	}



	/**
	 * Example: A(level 3, ADD), B(1, EDIT), C(3, DELETE), D(3, EDIT) give rows H1, B, H3, A, D;
	 * ListaPosicionCabecera becomes [0, 2] and ListaPosicionOriginales becomes [1, 0, 3]. Level 2
	 * has no features and gets no header.
	 */
	public void LlenarLista()
	{
		int MinimoLevel = buscarMinimoLevel();
		int MaximoLevel = buscarMaximoLevel();
		int CounterIdHeaders = -1, Level = 0, CounterPosicion = 0;
		boolean agregadoCabecera;

		ListaPosicionCabecera.clear();
		ListaPosicionOriginales.clear();

		ListaSpells.clear();

		for (Level = MinimoLevel ; Level <= MaximoLevel ; Level++)
		{
			agregadoCabecera = false;
			CounterPosicion = 0;

			for (feature featureLoop : FeatureSeleccionado)
			{
				// DISCARD and DELETE features are hidden, but CounterPosicion still counts them.
				if (featureLoop.getLevel() == Level && (featureLoop.getEstado().equals("ADD") || featureLoop.getEstado().equals("EDIT")))
				{
					ListaPosicionOriginales.add(CounterPosicion);

					if (agregadoCabecera == false)
					{
						// Header ids count down from -1; the header's name is the level
						// description, and it passes true where item rows pass false.
						spell cabecera = new spell(CounterIdHeaders, "Feature " + mLevelManager.obtenerDescripcionLevel(featureLoop.getLevel(), false), "", featureLoop.getLevel(), "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", true, "", false, false);
						ListaPosicionCabecera.add(ListaSpells.size());
						ListaSpells.add(cabecera);
						CounterIdHeaders--;
						agregadoCabecera = true;
					}
					spell spellItem = new spell (featureLoop.getId(), featureLoop.getName(), "", featureLoop.getLevel(), "", "", "", "", featureLoop.getDescription(), "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", false, "", false, false);
					ListaSpells.add(spellItem);
				}

				// This counter runs over every feature and restarts for each level pass, so it
				// always equals the feature's index in FeatureSeleccionado.
				CounterPosicion++;
			}
		}

		spellAdapter = new SpellByClassAdapter(ListaSpells, getActivity(), this, "feature", null);
		spellAdapter.notifyDataSetChanged();

		listView.setAdapter(spellAdapter);
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		onResumenCargado = getArguments().getBoolean("CARGAR", false);

		if (onResumenCargado)
		{
			onResumenCargado = false;

			if ((FeatureSeleccionado = (ArrayList <feature>)getArguments().getSerializable("FEATURE_SELECCIONADO")) != null) LlenarLista();

			// Clearing the arguments keeps a return from ActivityFeature from rebuilding the list.
			getArguments().clear();
		}
	}

	// Maps a list row to the index in FeatureSeleccionado, skipping the level header rows before it
	private int ObtenerPosicionReal(int posicion) 
	{
		// Subtracts one for each header row before the clicked row. In the LlenarLista example,
		// row 4 has headers 0 and 2 before it, giving 2 and then ListaPosicionOriginales[2] = 3,
		// which is D. A header row maps to the first feature under it: row 2 gives 1, which
		// resolves to A.
		int PosicionReal = posicion;

		for (int i = 0 ; i < ListaSpells.size() ; i++)
		{
			for (int ii = 0 ; ii < ListaPosicionCabecera.size() && i < posicion ; ii++)
			{
				if (i == ListaPosicionCabecera.get(ii)) PosicionReal--;
			}
		}

		return ListaPosicionOriginales.get(PosicionReal);
	}
	public void FeatureRemovido(int posicion) 
	{
		posicion = ObtenerPosicionReal(posicion);

		// A feature still marked ADD becomes DISCARD, and an EDIT one becomes DELETE; either way
		// LlenarLista drops it from the rows.
		if (FeatureSeleccionado.get(posicion).getEstado().equals("ADD")) FeatureSeleccionado.get(posicion).setEstado("DISCARD");
		else if (FeatureSeleccionado.get(posicion).getEstado().equals("EDIT")) FeatureSeleccionado.get(posicion).setEstado("DELETE");

		LlenarLista();
	}


	private int buscarMaximoLevel() 
	{
		// On an empty list the maximum stays -1 and the minimum stays 100, so the level loop in
		// LlenarLista never runs and the adapter gets no rows.
		int Maximo = -1;
		for (feature featureLoop : FeatureSeleccionado)
		{
			if (featureLoop.getLevel() > Maximo) Maximo = featureLoop.getLevel();
		}
		return Maximo;
	}



	private int buscarMinimoLevel() 
	{
		int Minimo = 100;
		for (feature featureLoop : FeatureSeleccionado)
		{
			if (featureLoop.getLevel() < Minimo) Minimo = featureLoop.getLevel();
		}
		return Minimo;
	}

}
