/*
 * Shows spell records in an Android list, with header rows between groups, and lets the user tick
 * spells through a round icon on each row. The constructor uses one list both as the full source
 * (SpellList) and as the displayed list (SpellFiltrado). ItemFilter rebuilds the displayed list
 * from the source using the mode flags and the level and school filters, then publishResults sorts
 * it and inserts header rows. getView reads the displayed list by position, so headers and spells
 * share one index space. Selection is tracked three ways that must agree: each spell's icon
 * string, the id list SpellSeleccionado and checkedCount, and every change is reported to the
 * fragment through CambiarActionBar.
 */
package com.belrador.AllSpells;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrador.db.OrdenarSpellPorLevel;
import com.belrador.db.OrdenarSpellPorNombre;
import com.belrador.db.book;
import com.belrador.db.spell;
import com.belrador.main.FrgAllSpells;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class SpellListAdapter extends BaseAdapter implements Filterable {

	private  Context context;
	public ImageView ivFlip;
	public ImageView ivIcon;
	public Set<String>ValoresParaMostrar;
	/**
	 * Mode flags read by ItemFilter in the order all, search, favorite, and the first true one
	 * decides the rule. They are Boolean objects unboxed in if tests, so each must be non-null
	 * before filtering reaches it.
	 */
	public Boolean all;
	public Boolean favorite;
	public Boolean search;
	/**
	 * Zero means no level filter, and any other value keeps only spells whose getLevel() equals
	 * it.
	 */
	public int filterByLevel=0;	
	/**
	 * "All Schools" turns the school filter off. Any other value is matched as a case-insensitive
	 * substring of the spell's school.
	 */
	public String filterBySchool="All Schools";
	public  ArrayList <spell>SpellList = new ArrayList<spell>();
	public  ArrayList <spell>SpellFiltrado = new ArrayList<spell>();
	/**
	 * Ids of the ticked spells. checkedCount is raised and lowered alongside it, and both are
	 * passed to the fragment together.
	 */
	public  ArrayList <Integer>SpellSeleccionado = new ArrayList<Integer>();
	LevelManager mLevelManager=new LevelManager();
	public  int checkedCount = 0;
	boolean checked=true; 
	FrgAllSpells frg1;
	/**
	 * "level" gives level headers in getView. In publishResults, "name" sorts by name and any
	 * other non-null value sorts by level.
	 */
	String sort;
	/**
	 * The two halves of the flip animation are shared by all rows, so only the row most recently
	 * passed to setAnimListners is acted on when one ends.
	 */
	Animation toMiddle;
	Animation fromMiddle;
	/**
	 * Compared with "FEATURE" and "SPELL" in the icon click handler to choose between direct
	 * toggling and the flip animation.
	 */
	String tipo;
	public ArrayList<book> listBook;

	// View types: separator header and regular spell row
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
	private static final int ITEM_VIEW_TYPE_REGULAR = 1;
	/**
	 * Equals 2, which covers both values getItemViewType can return, so recycled rows are only
	 * handed back to rows of the same kind.
	 */
	private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_REGULAR + 1;

	/**
	 * Leaves context, the lists of books and the animations unset, so rows can't be drawn until
	 * those fields are filled.
	 */
	public SpellListAdapter(){}

	/**
	 * Los parametros All, Favorite y Search indican el modo de filtrado de la lista
	 */
	public SpellListAdapter(ArrayList <spell> SpellList, Context context,Boolean All,Boolean Favorite,Boolean Search, int filterByLevel,String filterBySchool, FrgAllSpells frg1, String sort, String tipo, ArrayList <book> listBook){
		this.SpellList=SpellList;
		// Both fields refer to the same list object. Until the first publishResults, rows appear
		// in input order and with no headers unless the input already holds separators.
		this.SpellFiltrado=SpellList;
		this.context=context;	
		this.all=All;	
		this.favorite=Favorite;	
		this.search=Search;
		this.filterByLevel=filterByLevel;		
		this.filterBySchool=filterBySchool;	
		this.frg1=frg1;
		this.sort=sort;
		this.tipo=tipo;
		this.listBook = listBook;
		toMiddle = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		fromMiddle = AnimationUtils.loadAnimation(context, R.anim.from_middle);			
	}


	/**
	 * A null displayed list is shown as empty.
	 */
	public int getCount() {
		if (SpellFiltrado == null) {
			return 0;
		}
		return SpellFiltrado.size();
	}

	public spell getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The row kind comes from the spell's isSeparator flag, so header rows are spell objects too.
	 */
	public int getItemViewType(int position) {
		return SpellFiltrado.get(position).isSeparator ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_REGULAR;
	}

	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	/**
	 * Header rows are disabled, so they can't be clicked or selected.
	 */
	public boolean isEnabled(int position) {    	
		return position < SpellFiltrado.size() && getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final spell spell = SpellFiltrado.get(position);
		int rowType = getItemViewType(position);
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only a fresh row is inflated. A recycled convertView keeps its holder in the tag and is
		// rebound below.
		if (convertView == null) {
			switch (rowType) {

			// Inflate the SectionView
			case ITEM_VIEW_TYPE_SEPARATOR:
				convertView = inflater.inflate(R.layout.header_group_name, null);
				break;

			// Inflate the spell row
			case ITEM_VIEW_TYPE_REGULAR:
				convertView = inflater.inflate(R.layout.row_all_spell, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text);
				holder.lvl = (TextView) convertView.findViewById(R.id.txtlvl);
				holder.libro = (TextView) convertView.findViewById(R.id.txtlibro);
				holder.subclass = (TextView) convertView.findViewById(R.id.txtsubclass);
				holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				holder.parentIcon=(RelativeLayout)convertView.findViewById(R.id.row_spell_linlay_icon);
				holder.imgViewIcon = (ImageView) convertView.findViewById(R.id.imgView_icon);
				holder.txtDescription=(TextView)convertView.findViewById(R.id.row_spell_txtDescripcion);
				holder.txtSchool=(TextView)convertView.findViewById(R.id.row_spell_school);
				holder.txtVerbal=(TextView)convertView.findViewById(R.id.row_spell_verbal);
				holder.txtSomatic=(TextView)convertView.findViewById(R.id.row_spell_somatic);
				holder.txtMaterial=(TextView)convertView.findViewById(R.id.row_spell_material);
				holder.txtRitual=(TextView)convertView.findViewById(R.id.row_spell_ritual);
				holder.txtConcentration=(TextView)convertView.findViewById(R.id.row_spell_concentration);
				holder.txtCasting=(TextView)convertView.findViewById(R.id.row_spell_casting);
				convertView.setTag(holder);
				break;
			}
		}

		// Bind the data efficiently with the holder
		if (rowType == ITEM_VIEW_TYPE_SEPARATOR) {
			TextView tvSectionView = (TextView) convertView.findViewById(R.id.header_group_name);
			// In level order the header shows the level description. In name order the header
			// spell's name holds the initial letter set by SortSpellByName.
			if (sort.equals("level")){
				tvSectionView.setText(mLevelManager.obtenerDescripcionLevel(spell.getLevel(),false).toUpperCase());
			}
			else{
				tvSectionView.setText(spell.getName().toUpperCase());
			}				
		}	
		else {
			holder =(ViewHolder) convertView.getTag();
			holder.title.setText(spell.getName());
			// If the school has a space, "cantrip" anywhere gives "Cantrip". Otherwise the part
			// before the last space is kept with hyphens made spaces, so "3rd-level evocation"
			// gives "3rd level". With no space, the short level text from LevelManager is used.
			String cadena=spell.getSchool().contains(" ")?spell.getSchool().toLowerCase().contains("cantrip")?"Cantrip": spell.getSchool().substring(0, spell.getSchool().lastIndexOf(" ")).replace("-", " "):mLevelManager.obtenerDescripcionLevelCorto(spell.getLevel());
			holder.lvl.setText(cadena) ;
			holder.libro.setVisibility(View.VISIBLE);

			// Muestra el nombre completo del libro en lugar de la abreviatura
			holder.libro.setText(spell.getBook());
			// Matches the book string against each entry's abbreviation or full name as a
			// case-insensitive substring. The loop doesn't stop, so the last match wins.
			for (int i = 0; i < listBook.size(); i++) {
				if (spell.getBook().toLowerCase().contains(listBook.get(i).getAbreviatura().toLowerCase()) || spell.getBook().toLowerCase().contains(listBook.get(i).getName().toLowerCase())) {

					boolean isPortrait=(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
					// In portrait, names longer than 20 characters are cut to 18 and given "...",
					// so a 25-character name shows as 21 characters.
					if (isPortrait && listBook.get(i).getName().length()>20){
						holder.libro.setText(listBook.get(i).getName().substring(0, 18)+"...");
					}
					else{
						holder.libro.setText(listBook.get(i).getName());
					}
				}
			}

			// Rows are recycled, so every marker is hidden first and shown again only for the
			// current spell.
			holder.txtVerbal.setVisibility(View.GONE);
			holder.txtSomatic.setVisibility(View.GONE);
			holder.txtMaterial.setVisibility(View.GONE);
			holder.txtRitual.setVisibility(View.GONE);
			holder.txtConcentration.setVisibility(View.GONE);

			holder.txtDescription.setVisibility(View.GONE);
			if (spell.isRitual()) {
				holder.txtRitual.setVisibility(View.VISIBLE);
			}
			else{
				holder.txtRitual.setVisibility(View.GONE);	
			}

			if (spell.isConcentration()){
				holder.txtConcentration.setVisibility(View.VISIBLE);
			}
			else{
				holder.txtConcentration.setVisibility(View.GONE);	
			}
			holder.txtVerbal.setVisibility(View.GONE);
			holder.txtSomatic.setVisibility(View.GONE);
			holder.txtMaterial.setVisibility(View.GONE);
			// The material note and the spaces are removed before matching, so "v, s, m (a feather)"
			// becomes "V,S,M" and shows all three markers.
			ArrayList<String> componentes=	ObtenerListaComponentes(spell.getComponents().split("\\(")[0].toUpperCase().replace(" " , ""));
			for (String componente: componentes){
				if (componente.equals("V")){holder.txtVerbal.setVisibility(View.VISIBLE); }
				if (componente.equals("S")){holder.txtSomatic.setVisibility(View.VISIBLE);}
				if (componente.equals("M")){holder.txtMaterial.setVisibility(View.VISIBLE); }
			}

			String tipo;
			// Schools are read as two words. For cantrips the part before the last space is kept,
			// otherwise the part after it, so "1st-level abjuration" gives "abjuration". The next
			// line capitalises it to "Abjuration".
			if (spell.getSchool().toLowerCase().contains("cantrip")) {
				tipo=spell.getSchool().substring(0, spell.getSchool().lastIndexOf(" "));	
			}
			else{
				tipo=spell.getSchool().substring(spell.getSchool().lastIndexOf(" ") + 1);	
			}

			tipo=tipo.substring(0, 1).toUpperCase()+tipo.substring(1);
			holder.txtSchool.setText(tipo);
			holder.txtSchool.setVisibility(View.VISIBLE);


			// A comma list of classes is shown slash-separated, so "Bard,Wizard" shows as
			// "Bard/Wizard".
			holder.subclass.setText(spell.getClases().replace(",", "/"));


			if (spell.getCasting_time() != null && !spell.getCasting_time().isEmpty()){
				// Only the text before the first comma is shown, so "1 reaction, which you take"
				// shows as "1 reaction".
				String casting= spell.getCasting_time().contains(",")?spell.getCasting_time().substring(0, spell.getCasting_time().indexOf(",")) : spell.getCasting_time();
				holder.txtCasting.setText(casting);
				holder.txtCasting.setVisibility(View.VISIBLE);
			}
			else {
				holder.txtCasting.setVisibility(View.GONE);	
			}

			//INDICATE: Me fijo si esta seleccionada por si hago scroll
			holder.imgView.setTag(""+position);					
			// The position stored in the tag is parsed by the click handler to look up the spell
			// in SpellFiltrado.
			holder.imgView.setOnClickListener(eventoIcono(holder,spell));			
			int paddingDp = 5;
			float densculty = context.getResources().getDisplayMetrics().density;
			// Converts 5 dp to pixels, rounding by adding 0.5 before truncation. At density 1.5
			// this is 7.5 + 0.5 = 8 px.
			int paddingPixel = (int)(paddingDp * densculty + 0.5f);
			holder.imgView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
			// A null or "GENERAL" icon draws the unticked border. Any other non-null value draws
			// the ticked look and is stored back as "CHECKED".
			if (this.SpellFiltrado.get(position).getIcon() == null){
				holder.imgViewIcon.setVisibility(View.GONE);
				Drawable drawableFlipBack = context.getResources().getDrawable(R.drawable.round_button_border);
				holder.imgView.setBackgroundDrawable(drawableFlipBack);
			}
			else{
				if (!this.SpellFiltrado.get(position).getIcon().equals("GENERAL")){
					Drawable drawableFlipBack = context.getResources().getDrawable(R.drawable.round_button);
					// The colour is parsed as a long because it exceeds Integer.MAX_VALUE, and the
					// int cast keeps the ARGB bits.
					drawableFlipBack.setColorFilter(new PorterDuffColorFilter((int)Long.parseLong("FF585858",16), PorterDuff.Mode.SRC));
					holder.imgView.setBackgroundDrawable(drawableFlipBack);
					holder.imgViewIcon.setVisibility(View.VISIBLE);
					this.SpellFiltrado.get(position).setIcon("CHECKED");
				}	
				else {
					holder.imgViewIcon.setVisibility(View.GONE);
					Drawable drawableFlipBack = context.getResources().getDrawable(R.drawable.round_button_border);
					holder.imgView.setBackgroundDrawable(drawableFlipBack);
				}

			}
			convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));

			// Ticked rows get the list_selected colour. Other rows keep the selector drawable,
			// which also clears a colour left on a recycled view.
			if(this.SpellFiltrado.get(position).getIcon()!=null && this.SpellFiltrado.get(position).getIcon().equals("CHECKED")){
				convertView.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
			}else{   
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
			}
		}
		return convertView;
	}

	/**
	 * Listener del icono: selecciona o deselecciona el spell, con animacion de giro
	 */
	private View.OnClickListener eventoIcono(final ViewHolder holder, final com.belrador.db.spell sp){
		View.OnClickListener onclick= new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Kept in adapter fields because the shared animation listener reads them when the
				// animation ends.
				ivFlip = (ImageView)view;
				ivFlip.clearAnimation();
				ivIcon = holder.imgViewIcon;

				Drawable drawableFlip;
				if (checkedCount != 0 && tipo.equals("FEATURE")) {
					if (sp.getIcon() == null || sp.getIcon().equals("GENERAL")){
						if (tipo.equals("SPELL")){
							drawableFlip = context.getResources().getDrawable(R.drawable.round_button);
							drawableFlip.setColorFilter(new PorterDuffColorFilter((int)Long.parseLong("FF585858",16), PorterDuff.Mode.SRC));
							ivFlip.setBackgroundDrawable(drawableFlip);

							ivFlip.setImageResource(R.drawable.ic_done_white_48dp);						 
							sp.setIcon("CHECKED");
							SpellSeleccionado.add(sp.getId());  
							checkedCount++;
						}
						else {
							if (checkedCount == 1) {
								Toast.makeText(context, "Only can attach one spell", Toast.LENGTH_SHORT).show();;
							}
							else {
								ivFlip.startAnimation(toMiddle);
								setAnimListners(SpellFiltrado.get(Integer.parseInt(view.getTag().toString())));
							}
						}
					}
					else{
						sp.setIcon("GENERAL");;
						// Removes by index, found by looking up the id, so the entry added when
						// the spell was ticked is dropped.
						SpellSeleccionado.remove(SpellSeleccionado.indexOf(sp.getId())); 
						checkedCount--;					
					}
					// Tells the fragment the new count and id list after each direct toggle.
					frg1.CambiarActionBar(checkedCount,SpellSeleccionado);

				}
				else {
					//INDICATE: sin seleccionados o fuera de FEATURE, se anima el giro
					setAnimListners(SpellFiltrado.get(Integer.parseInt(view.getTag().toString())));
					ivFlip.startAnimation(toMiddle);
				}
			}
		};
		return onclick;
	}

	/**
	 * Expects uppercase text without spaces, such as "V,S,M". Longer patterns are tested first
	 * because "V,S,M" also contains "V,S", and the first match decides the result. "V,M" fails
	 * "V,S,M" and "V,S", then matches "V,M".
	 */
	private  ArrayList<String> ObtenerListaComponentes(String cadena){
		ArrayList<String> list =new ArrayList<String>();  	

		if (cadena.contains("V,S,M")){list.add("V");list.add("S");list.add("M");}
		else if (cadena.contains("V,S")){list.add("V");list.add("S");}
		else if (cadena.contains("V,M")){list.add("V");list.add("M");}
		else if (cadena.contains("S,M")){list.add("S");list.add("M");}
		else if (cadena.contains("V")){list.add("V");}
		else if (cadena.contains("S")){list.add("S");}
		else if (cadena.contains("M")){list.add("M");}  
		return list;
	}

	/**
	 * Caches the child views of a spell row in its tag. Header rows have no holder.
	 */
	static class ViewHolder{
		TextView title;    
		TextView lvl;
		TextView libro;
		TextView subclass; 
		ImageView imgView;  
		ImageView imgViewIcon;
		RelativeLayout parentIcon;
		TextView txtDescription;
		TextView txtSchool;
		TextView txtVerbal;
		TextView txtSomatic;
		TextView txtMaterial;
		TextView txtRitual;
		TextView txtConcentration;
		TextView txtCasting;
	}


	/**
	 * Installs one listener on both shared animations. Starting the first half hides the tick. At
	 * the end of the first half it toggles the spell, swaps the background, then plays the second
	 * half.
	 */
	public void setAnimListners(final spell sp) {
		try {
			Animation.AnimationListener animListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Any animation other than the second half hides the tick while the icon turns
					// edge-on.
					if (animation!=fromMiddle){
						// Hide the check icon while flipping
						ivIcon.setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (animation == toMiddle) {
						Drawable drawableFlipBack;

						// A spell never drawn ticked has no icon string and is treated as
						// unticked.
						if (sp.getIcon() == null) {
							sp.setIcon("GENERAL");
						}

						if(!sp.getIcon().equals("GENERAL")){
							drawableFlipBack = context.getResources().getDrawable(R.drawable.round_button_border);
							ivFlip.setBackground(drawableFlipBack);

							sp.setIcon("GENERAL");
							SpellSeleccionado.remove(SpellSeleccionado.indexOf(sp.getId())); 
							checkedCount--;
							// Unticking also asks the fragment to deselect that spell's view.
							frg1.DeselectView(sp.getId());
						}
						else {
							drawableFlipBack = context.getResources().getDrawable(R.drawable.round_button);
							drawableFlipBack.setColorFilter(new PorterDuffColorFilter((int)Long.parseLong("FF585858",16), PorterDuff.Mode.SRC));
							ivFlip.setBackgroundDrawable(drawableFlipBack);
							ivIcon.setVisibility(View.VISIBLE);						    
							sp.setIcon("CHECKED");
							SpellSeleccionado.add(sp.getId()); 							
							checkedCount++;
						}
						// Clears the first half before starting the second so the icon flips back
						// into view.
						ivFlip.clearAnimation();
						ivFlip.startAnimation(fromMiddle);
						frg1.CambiarActionBar(checkedCount,SpellSeleccionado);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			};

			toMiddle.setAnimationListener(animListener);
			fromMiddle.setAnimationListener(animListener);    
		} catch (Exception ex) {        
		} 	
	}

	/**
	 * Returns the same ItemFilter instance on every call.
	 */
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ItemFilter();
		}
		return mFilter;
	}

	private ItemFilter mFilter = new ItemFilter();

	/**
	 * performFiltering builds the new list from SpellList, and publishResults installs and sorts
	 * it, then refreshes the list.
	 */
	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String cadenaBuscar = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();
			if (cadenaBuscar != null ) {
				ArrayList <spell>list = new ArrayList<spell>();
				for (int i = 0, l = SpellList.size(); i < l; i++) {
					final spell elemento = SpellList.get(i);

					// Under the all and favorite flags the level and school filters apply. With
					// level 3 and "Evocation", only level-3 spells whose school contains
					// "evocation" are kept. Search mode only matches the lower-cased constraint
					// inside the name.
					if (all){
						if (filterByLevel!=0){
							if(!filterBySchool.equals("All Schools")){
								if (elemento.getLevel()==filterByLevel && elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
									list.add(elemento);
								} 
							} else if (elemento.getLevel()==filterByLevel){list.add(elemento);} 
						}
						else if (!filterBySchool.equals("All Schools")){
							if (elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){list.add(elemento);} 
						}

						else if (filterByLevel==0 && filterBySchool.equals("All Schools")){list.add(elemento);}      
					}
					else if (search){
						if (elemento.getName().toLowerCase().contains(cadenaBuscar)){list.add(elemento);}   
					}
					else if (favorite){
						if (filterByLevel!=0){
							if(!filterBySchool.equals("All Schools")){
								if (elemento.getLevel()==filterByLevel && elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
									list.add(elemento);
								} 
							} else if (elemento.getLevel()==filterByLevel){list.add(elemento);} 
						}
						else if (!filterBySchool.equals("All Schools")){
							if (elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){list.add(elemento);} 
						}
						else if (filterByLevel==0 && filterBySchool.equals("All Schools")){list.add(elemento);}      
					}
				}

				// A second pass applies the level and school filters to whatever the first pass
				// kept, so search results honour them too. For the other modes it repeats the same
				// test.
				if (filterByLevel!=0||!filterBySchool.equals("All Schools")){
					ArrayList <spell>list2 = new ArrayList<spell>();
					for (int i = 0, l = list.size(); i < l; i++) {
						final spell elemento = list.get(i);
						if (filterByLevel!=0){
							if(!filterBySchool.equals("All Schools")){
								if (elemento.getLevel()==filterByLevel && elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
									list2.add(elemento);
								} 
							} else if (elemento.getLevel()==filterByLevel){list2.add(elemento);} 
						}
						else{
							if (!filterBySchool.equals("All Schools")){
								if (elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){list2.add(elemento);} 
							} 
						}
					}
					list=list2;
				}
				results.count = list.size();
				results.values = list;
			} else {
				// Fills SpellFiltrado in place with the level and school filter and returns it.
				// With neither filter set, the source list itself is returned.
				synchronized (this) {   
					if (filterByLevel!=0){  
						SpellFiltrado.clear();
						if(!filterBySchool.equals("All Schools")){
							for (int i = 0, l = SpellList.size(); i < l; i++) {
								final spell elemento = SpellList.get(i); 
								if (elemento.getLevel()==filterByLevel && elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
									SpellFiltrado.add(elemento);
								} 
							}
						}
						else {
							for (int i = 0, l = SpellList.size(); i < l; i++) {
								final spell elemento = SpellList.get(i); 
								if (elemento.getLevel()==filterByLevel) {
									SpellFiltrado.add(elemento);
								}       
							}
						}

						results.values = SpellFiltrado;
						results.count = SpellFiltrado.size();
					}
					else if (!filterBySchool.equals("All Schools")){
						for (int i = 0, l = SpellList.size(); i < l; i++) {
							final spell elemento = SpellList.get(i); 
							if (elemento.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
								SpellFiltrado.add(elemento);
							}      
						}
						results.values = SpellFiltrado;
						results.count = SpellFiltrado.size();
					}else {
						results.values = SpellList;
						results.count = SpellList.size();
					}
				}
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The result list replaces the displayed list before sorting, so the sort methods read
			// the new rows.
			SpellFiltrado = (ArrayList<spell>) results.values; 


			// Sorting is what inserts header rows, so with a null sort the rows appear without
			// headers.
			if (constraint!="" && sort!=null){
				if(sort.equals("name")){
					SpellFiltrado=	SortSpellByName(SpellFiltrado);
				}else{
					SpellFiltrado=	SortSpellByLevel(SpellFiltrado);

				}                
			}

			// Makes the ListView query getCount and getView again for the new list.
			notifyDataSetChanged();
		}
	}

	/**
	 * Sorts the list in place and returns a new list with a header before each level group. It
	 * also restores ticks: with nothing selected every spell is reset to "GENERAL", otherwise
	 * spells whose id is in SpellSeleccionado become "CHECKED".
	 */
	public ArrayList<spell> SortSpellByLevel(ArrayList<spell> lista){

		Collections.sort(lista,	new OrdenarSpellPorLevel());
		ArrayList<spell> filteredArrayNames = new  ArrayList<spell>();
		int separador=-1;
		for(int i=0;i<lista.size();i++)
		{   
			if(SpellSeleccionado.size()==0){
				lista.get(i).setIcon("GENERAL");
			}
			else{
				for (int j=0;j<SpellSeleccionado.size();j++){
					if(lista.get(i).getId()==SpellSeleccionado.get(j)){
						lista.get(i).setIcon("CHECKED");     }
				}
			}
			int currentlevel=lista.get(i).getLevel();
			// A header goes before the first spell and wherever the level differs from the
			// previous one. Levels 0, 0, 1, 3 give header, 0, 0, header, 1, header, 3 with header
			// ids -1, -2 and -3.
			Boolean separator= i==0&&!lista.get(i).isSeparator ||i>0&&currentlevel!=(lista.get(i-1).getLevel())&&!lista.get(i).isSeparator;

			if(separator){
				//INDICATE: Cabecera de nivel; los separadores llevan ids negativos
				filteredArrayNames.add(new spell(separador,"","",lista.get(i).getLevel(),"","","","","","","",0,0,0,0,0,0,0,0,0,"",separator,"",false,false));
				separador--; 
			}    
			filteredArrayNames.add(lista.get(i));
		}
		return filteredArrayNames;
	}

	/**
	 * Same as SortSpellByLevel, but a header is added whenever the first character changes. The
	 * comparison is case-sensitive, and an empty name is grouped under a space.
	 */
	public ArrayList<spell> SortSpellByName(ArrayList<spell> lista){
		Collections.sort(lista,new OrdenarSpellPorNombre());
		ArrayList<spell> filteredArrayNames = new  ArrayList<spell>();
		int separador=-1;
		for(int i=0;i<lista.size();i++)
		{   
			if(SpellSeleccionado.size()==0){
				lista.get(i).setIcon("GENERAL");
			}
			else{
				for (int j=0;j<SpellSeleccionado.size();j++){
					if(lista.get(i).getId()==SpellSeleccionado.get(j)){
						lista.get(i).setIcon("CHECKED");  
						break;
					}
				}
			}
			char[] temp2=null;
			char[] temp3;
			Boolean separator;
			String name=lista.get(i).getName()+" ";

			if(i==0&&!lista.get(i).isSeparator){
				separator=true;
				temp2=name.toCharArray();
			}
			else if(i>0){
				temp3=(lista.get(i-1).getName()+" ").toCharArray();
				temp2=name.toCharArray();
				// "Fireball", "Fly", "Haste" give header F, Fireball, Fly, header H, Haste.
				separator=temp2[0]!=temp3[0]&&!lista.get(i).isSeparator;      
			}
			else{
				separator=false;    
			}
			if(separator){

				//INDICATE: Cabecera con la inicial; los separadores llevan ids negativos
				filteredArrayNames.add(new spell(separador,String.valueOf(temp2[0]),"",0,"","","","","","","",0,0,0,0,0,0,0,0,0,"",separator,"",false,false));
				separador--; 
			}    
			filteredArrayNames.add(lista.get(i));
		}
		return filteredArrayNames;
	}
}
