/*
 * Shows a selector listing the current class and then its subclasses, and hosts a
 * FrgTabClass_Feature_Detalle that lists the features of whichever entry is selected. onResume
 * reads load flags and the class from the fragment arguments, shows or hides the spinner, and in
 * edit mode marks subclass features EDIT on a first load. Both onResume and the spinner listener
 * swap in a fresh detail fragment whose FEATURE_SELECCIONADO is the chosen feature list, and
 * spnSeleccion, the shared index, decides which list that is. onSaveInstanceState and
 * onViewStateRestored carry spnSeleccion and ClaseActual across recreation, and a help button
 * shows a tooltip.
 */
package com.belrador.manage.clases;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrador.db.DBHelper;
import com.belrador.db.clase;
import com.belrador.db.spell;
import com.belrador.utils.BaseFragment;
import com.spellsdd5.R;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import java.util.ArrayList;

public class FrgTabClass_Feature extends BaseFragment implements ToolTipsManager.TipListener, View.OnClickListener 
{
	DBHelper db;
	Spinner spnListaSubclases;
	SpellByClassAdapter spellAdapter;
	FragmentManager fm;
	FragmentTransaction ft = null;
	FrgTabClass_Feature_Detalle fr;
	boolean onResumenCargado = false;
	/**
	 * spnSeleccion is -1 while no spinner position has been taken; 0 means the class itself and n
	 * means subclass n-1, matching the order built by ObtenerListaNombresSubclases.
	 */
	int spnSeleccion = -1, mAlign;
	public static final String STATE_POSICION_SPINNER = "spnSeleccion"; 
	public static final String STATE_CLASE_ACTUAL = "ClaseActual"; 
	boolean edit = false;
	clase ClaseActual;
	ArrayList <spell> ListaSpells = new ArrayList <spell>(); 
	ArrayList <spell> ListaSpellsAux = new ArrayList <spell>();
	ArrayList <spell> ListaAllSpells = new ArrayList <spell>(); 
	ArrayList <Integer> ListaPosicionCabecera = new ArrayList <Integer>();
	ArrayList <Integer> ListaPosicionOriginales = new ArrayList <Integer>();

	ImageButton btnHelpClass;

	ToolTipsManager 	mToolTipsManager;
	RelativeLayout 		mRootLayout;

	public static final String ARG_INITIAL_POSITION 	= "ARG_INITIAL_POSITION";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.frg_tab_class_feature, container, false);
		db = new DBHelper(getActivity());
		fm = getFragmentManager();
		spnListaSubclases = (Spinner) v.findViewById(R.id.spnListaSubclases_feature);

		// The same two keys are read again in onViewStateRestored, which also rebuilds the detail.
		if (savedInstanceState != null) 
		{
			spnSeleccion = savedInstanceState.getInt(STATE_POSICION_SPINNER);
			ClaseActual = (clase)savedInstanceState.getSerializable(STATE_CLASE_ACTUAL);
		}

		mToolTipsManager 	= new ToolTipsManager(this);

		mRootLayout 			= (RelativeLayout) v.findViewById(R.id.frg_tabFeature);

		btnHelpClass = (ImageButton)v.findViewById(R.id.btnHelp_class_feature);
		btnHelpClass.setOnClickListener(this);

		return v;
	}



	@Override
	public void onResume() 
	{
		super.onResume();

		// After a load, only POSICION_SUBCLASE is left in the arguments, so later resumes still
		// enter here, but CARGAR then defaults to false and nothing reloads until new keys are put
		// in.
		if (getArguments().size() > 0) 
		{
			onResumenCargado = getArguments().getBoolean("CARGAR", false);

			// A missing CLASE_ACTUAL keeps the class already held, for example one restored from
			// saved state.
			if (getArguments().getSerializable("CLASE_ACTUAL") != null) ClaseActual = (clase)getArguments().getSerializable("CLASE_ACTUAL");
			edit = getArguments().getBoolean("MODO");

			if (onResumenCargado && ClaseActual != null) 
			{
				onResumenCargado = false;

				if ((ClaseActual.getListaSubClases() != null && ClaseActual.getListaSubClases().size() != 0) || !ClaseActual.getName().equals("")) spnListaSubclases.setVisibility(View.VISIBLE);

				else spnListaSubclases.setVisibility(View.GONE);

				// FIRST_TIME defaults to true, so a bundle without it counts as a first load. In
				// edit mode every feature of every subclass becomes EDIT, which the detail needs
				// in order to list it; the class's own features are not touched here.
				if (getArguments().getBoolean("FIRST_TIME", true) && ClaseActual.getListaSubClases() != null) 
				{
					for (int i = 0 ; i < ClaseActual.getListaSubClases().size() ; i++)
					{
						if (edit && ClaseActual.getListaSubClases().get(i).getListaFeature() != null && ClaseActual.getListaSubClases().get(i).getListaFeature().size() > 0)
						{
							for (int ii = 0 ; ii < ClaseActual.getListaSubClases().get(i).getListaFeature().size() ; ii++)
							{
								ClaseActual.getListaSubClases().get(i).getListaFeature().get(ii).setEstado("EDIT");
							}
						}
					}
				}


				if (getArguments().getBoolean("REFRESCAR_SUBCLASES", false) || getArguments().getBoolean("FIRST_TIME", true) || getArguments().getBoolean("ACTUALIZAR_LISTA_SPELLS", false))
				{
					if (((ClaseActual.getListaSubClases() != null && ClaseActual.getListaSubClases().size() > 0)|| !ClaseActual.getName().equals("")))
					{
						getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

						// Popping the whole back stack and replacing the container keeps a single
						// detail fragment in R.id.viewerfrg_feature.
						fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						ft = fm.beginTransaction();
						if (fr != null) ft.remove(fr);

						fr = new FrgTabClass_Feature_Detalle();
						Bundle bundle = new Bundle();

						// Out-of-range positions fall back to the class itself. With 2 subclasses,
						// 3 becomes 0, while 2 stays and picks subclass index 1. A value of -1
						// sends a null list, so the detail shows nothing until the spinner
						// listener loads a position.
						if (spnSeleccion > 0 && (ClaseActual.getListaSubClases() == null || spnSeleccion > ClaseActual.getListaSubClases().size())) spnSeleccion = 0;
						if (spnSeleccion > 0) bundle.putSerializable("FEATURE_SELECCIONADO", (spnSeleccion != -1 ? (ClaseActual.getListaSubClases().get(spnSeleccion-1).getListaFeature()) : null));
						else bundle.putSerializable("FEATURE_SELECCIONADO", (spnSeleccion != -1 ? (ClaseActual.getListaFeature()) : null));

						bundle.putBoolean("CARGAR", true);
						fr.setArguments(bundle);

						ft.replace(R.id.viewerfrg_feature, fr);
						ft.commit();

						// The spinner is rebuilt after the detail so it lists the current subclass
						// names; its setSelection reports spnSeleccion back, and the listener's
						// equality check keeps that from loading a second time.
						CrearSpinnerClass();
					}
				}

				// Emptying the arguments stops later resumes from repeating this load.
				getArguments().clear();
				getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);
			}		
		}
	}



	private void CrearSpinnerClass() 
	{
		ArrayAdapter<String> StringArrayAdapterSubclases = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_selected_layout_left, ObtenerListaNombresSubclases());
		StringArrayAdapterSubclases.setDropDownViewResource(R.layout.my_spinner_layout_left);
		spnListaSubclases.setAdapter(StringArrayAdapterSubclases);

		// At -1 the spinner stays on its first entry, the class, and the listener then sees 0 as a
		// new position.
		if (spnSeleccion != -1) spnListaSubclases.setSelection(spnSeleccion);

		spnListaSubclases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, final int posicion, long arg3) 
			{
				// Skips a position that is already loaded, such as one reported back after
				// setSelection, so the detail is not replaced twice.
				if (posicion != spnSeleccion)
				{
					spnSeleccion = posicion;
					getArguments().putInt("POSICION_SUBCLASE", posicion);

					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					ft = fm.beginTransaction();
					if (fr != null) ft.remove(fr);

					fr = new FrgTabClass_Feature_Detalle();
					Bundle bundle = new Bundle();

					bundle.putBoolean("CARGAR", true);
					// Same mapping as in onResume, with no clamp, because the positions come from
					// an adapter built from the same subclass list.
					if (spnSeleccion > 0) bundle.putSerializable("FEATURE_SELECCIONADO", (spnSeleccion != -1 ? (ClaseActual.getListaSubClases().get(spnSeleccion-1).getListaFeature()) : null));
					else bundle.putSerializable("FEATURE_SELECCIONADO", (spnSeleccion != -1 ? (ClaseActual.getListaFeature()) : null));

					fr.setArguments(bundle);

					ft.replace(R.id.viewerfrg_feature, fr);
					ft.commit();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}



	/**
	 * Returns the class name at index 0, then subclass names in list order. A null
	 * getListaSubClases() yields only the class name.
	 */
	private ArrayList<String> ObtenerListaNombresSubclases() 
	{
		ArrayList<String> ListaNombresClases = new ArrayList<String>();

		ListaNombresClases.add(ClaseActual.getName());

		for (int i = 0 ; ClaseActual.getListaSubClases() != null && i < ClaseActual.getListaSubClases().size() ; i++)
		{
			ListaNombresClases.add(ClaseActual.getListaSubClases().get(i).getName());
		}

		return ListaNombresClases;
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// These keys are what onCreateView and onViewStateRestored read back.
		savedInstanceState.putInt(STATE_POSICION_SPINNER, spnSeleccion);
		savedInstanceState.putSerializable(STATE_CLASE_ACTUAL, ClaseActual);
	}



	@Override
	public void onViewStateRestored(Bundle savedInstanceState) 
	{
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) 
		{		
			spnSeleccion = savedInstanceState.getInt(STATE_POSICION_SPINNER);
			spnListaSubclases.setSelection(spnSeleccion);
			ClaseActual = (clase)savedInstanceState.getSerializable(STATE_CLASE_ACTUAL);

			// These values are written to the arguments and then removed again by the clear below.
			getArguments().putSerializable("CLASE_ACTUAL", ClaseActual);
			getArguments().putInt("POSICION_SUBCLASE", spnSeleccion);

			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			ft = fm.beginTransaction();
			if (fr != null) ft.remove(fr);

			fr = new FrgTabClass_Feature_Detalle();
			Bundle bundle = new Bundle();
			// This bundle carries no FEATURE_SELECCIONADO, so the new detail's onResume leaves its
			// list unfilled.
			bundle.putBoolean("CARGAR", true);
			fr.setArguments(bundle);

			ft.replace(R.id.viewerfrg_feature, fr);
			ft.commit();	

			CrearSpinnerClass();
			// With the arguments empty, the size check in onResume fails, so no further load
			// follows the restore.
			getArguments().clear();
		}
	}


	@Override
	public void onTipDismissed(View view, int anchorViewId, boolean byUser){}

	@Override
	public void onClick(View v) 
	{
		// This value is passed unchanged to the tooltip builder's setAlign.
		mAlign = 2;
		View anchorView;
		String tipText;					

		switch (v.getId()) 
		{
		case R.id.btnHelp_class_feature:
			// The hint depends on whether the class name has been entered yet.
			tipText = ClaseActual.getName().length() != 0 ? "Select the class or subclass to see the features you receive." : "First set the class and subclasses name to add features in this section.";
			anchorView = btnHelpClass;
			// Dismissing any tip already on the button first keeps repeated taps from stacking
			// tips.
			mToolTipsManager.findAndDismiss(anchorView);

			ToolTip.Builder builderTopSimple = new ToolTip.Builder(getActivity(), anchorView, mRootLayout, 
					tipText, 1);
			builderTopSimple.setAlign(mAlign);
			builderTopSimple.setTextColor(getResources().getColor(R.color.white));
			builderTopSimple.setBackgroundColor(getResources().getColor(R.color.orange)); 
			mToolTipsManager.show(builderTopSimple.build());

			break;
		}
	}

}
