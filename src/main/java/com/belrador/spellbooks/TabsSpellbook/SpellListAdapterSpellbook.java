/*
 * Feeds an Android list with spell rows and header rows, and lets the user tick spells by flipping
 * a round icon on each row. The inner Filter narrows the source list SpellList into SpellFiltrado,
 * and getCount, getItemViewType and getView all read SpellFiltrado. Header entries are spells
 * flagged isSeparator with negative ids, and the filter relies on those ids to group matches under
 * their header. A tap on a row's icon starts a two-part flip: the start of the first half toggles
 * the spell's icon state and the shared SpellSeleccionado list and passes the new count to the
 * owning tab fragment, and the start of the second half redraws the list. Class names and colors
 * come from ListasClasesSpellbook, which callers set on the public field; while it is null, rows
 * fall back to a default color and show no class name.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrador.db.DBHelper;
import com.belrador.db.book;
import com.belrador.db.spell;
import com.belrador.db.spellbookClass;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpellListAdapterSpellbook extends BaseAdapter implements Filterable{
	
	private Context context;
	/**
	 * Unfiltered source that the filter always reads from. The constructor makes it the same
	 * object as SpellFiltrado, so both names point to one list until a filter publishes a new one.
	 */
	public ArrayList<spell> SpellList = new ArrayList<spell>();
    String tipoLista;
    /**
     * Rows currently shown. It becomes null when a filter run throws, because the FilterResults
     * values then stay null, and getCount reports 0 in that case.
     */
    public ArrayList<spell> SpellFiltrado=new ArrayList<spell>();
    DBHelper db;
	/**
	 * When true, the filter's first pass matches spell names against the constraint instead of
	 * applying the level and school selections.
	 */
	public Boolean search;
	/**
	 * Level to keep; 0 means no level filter. When it is set, the second filter pass and the
	 * no-constraint path also keep entries at level 0.
	 */
	public int filterByLevel;
	/**
	 * School text, matched case-insensitively as a substring of getSchool; the value "All Schools"
	 * turns the school filter off.
	 */
	public String filterBySchool="";
	/**
	 * When this is "level", header rows show a level description with the header's name beneath
	 * it; any other value shows the header's name alone.
	 */
	String sort;
	/**
	 * Number of ticked spells. It starts from the size of the selection list passed in, moves by
	 * one on each flip, and goes with SpellSeleccionado to the tab fragment's CambiarActionBar.
	 */
	int checkedCount = 0;
	private ItemFilter mFilter = new ItemFilter();
	FragmentTabSpellbook mFragmentTabSpellbook;
	FragmentTabPrepared mFragmentTabPrepared;
	FragmentTabAllSpells mFragmentTabAllSpells;
	LevelManager mLevelManager = new LevelManager();
	/**
	 * Ticked spells. The constructor stores the caller's list object itself, so additions and
	 * removals made here are seen by whoever passed it in.
	 */
	public ArrayList<spell> SpellSeleccionado=new ArrayList<spell>();
    int codigoSpellList;
    int levelPC;
    int subclase;
    /**
     * Classes used for a row's color and class name, looked up by id. The constructor leaves this
     * null.
     */
    public ArrayList<spellbookClass> ListasClasesSpellbook;
    ArrayList<book> listBook;
	int posicion_clic;
	Animation animation1, animation2;
	LinearLayout row_spell;
	/**
	 * Icon of the last tapped row, kept so the animation listener can change its image mid-flip.
	 */
	ImageView ivFlip;
	int clase;
	/**
	 * Screen density. Expressions like 10 * scale + 0.5f turn dp into whole pixels rounded to the
	 * nearest; with scale 2.0 that is 20.5, giving 20.
	 */
	float scale;
	/**
	 * Same preferences file name that ListaModificada writes using a literal.
	 */
	public static final String PREFS_NAME = "MyPrefsOrder";
	ArrayList<Integer> codigosSpellSubclase;
    /**
     * Cached child views of a regular row, stored as the row's tag; header rows are never given
     * one.
     */
    static class ViewHolder {
    	TextView title;
    	TextView lvl; 
    	TextView libro;
    	TextView subclass;
    	TextView cantidadPrerared;
    	LinearLayout rowLayout;
    	TextView txtPrepared;
    	TextView txtBonus;
    	TextView txtDescription;
    	TextView txtVerbal;
    	TextView txtSomatic;
    	TextView txtMaterial;
    	TextView txtRitual;
    	TextView txtBonus2;
    	TextView txtConcentration;
    	TextView txtSchool;
    	TextView txtCasting;
		ImageView imgView;
    }

	private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    /**
     * Two row kinds, so the list recycles header rows and regular rows separately and getView only
     * receives a convertView of the matching layout.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_REGULAR + 1;
    
	/**
	 * lista2 must not be null, since its size seeds checkedCount. Only the fragment named by
	 * tipoLista ("TabPrepared", "TabSpellbook" or "TabAllSpells") is ever called, so the other two
	 * may be null.
	 */
	public SpellListAdapterSpellbook(ArrayList<spell> lista, Context context, int codigoListaSpell, String tipoLista, boolean search, int filterByLevel, String filterBySchool,
        int levelPC, int subclase, String sort, ArrayList<spell> lista2, FragmentTabPrepared fragmentTabPrepared, FragmentTabSpellbook fragmentTabSpellbook,
        FragmentTabAllSpells fragmentTabAllSpells, ArrayList<book> listBook) {
		SpellList = lista;
		SpellFiltrado=lista;
		this.context = context;
		this.codigoSpellList=codigoListaSpell;
		this.tipoLista=tipoLista;
		this.search=search;
		this.filterByLevel = filterByLevel;
		this.filterBySchool = filterBySchool;
		this.levelPC=levelPC;
		this.subclase=subclase;
		this.sort=sort;
		this.listBook=listBook;
        // The two halves of the flip; a single listener installed by setAnimListners serves both.
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
		this.db = new DBHelper(this.context);
        this.mFragmentTabPrepared=fragmentTabPrepared;
        this.mFragmentTabSpellbook=fragmentTabSpellbook;
        this.mFragmentTabAllSpells=fragmentTabAllSpells;
        this.SpellSeleccionado=lista2;
        checkedCount=lista2.size();
        scale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
    	if(SpellFiltrado==null)
    		return 0;
    	else
    		return SpellFiltrado.size();
	}
    
    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isSectionHeader = false;
        try{
        	// A null list or an out-of-range position throws here and is treated as a regular row.
        	isSectionHeader= SpellFiltrado.get(position).isSeparator;
        }catch (Exception e){}
        return (isSectionHeader) ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_REGULAR;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows can't be clicked or selected.
        return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = null; 
        ViewHolder viewHolder;
        int posicion=position;
        int verticalPadding;
        try{
			spell itemSpell = SpellFiltrado.get(position);
			int type = getItemViewType(position);
			
			LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Fresh rows are inflated by type, and only regular rows get a ViewHolder. A recycled
			// row is reused as is, because the framework hands back a view of the same type.
			if (null == convertView) {
				if(type == ITEM_VIEW_TYPE_SEPARATOR)
					rowView = inflater.inflate(R.layout.header_group_name, null);
				else{
					rowView = inflater.inflate(R.layout.row_all_spell, null);
					viewHolder = new ViewHolder();
					viewHolder.title = (TextView) rowView.findViewById(R.id.text);
						viewHolder.lvl = (TextView) rowView.findViewById(R.id.txtlvl);
						viewHolder.libro = (TextView) rowView.findViewById(R.id.txtlibro);
						viewHolder.imgView = (ImageView) rowView.findViewById(R.id.imgView);
						viewHolder.subclass = (TextView) rowView.findViewById(R.id.txtsubclass);
						viewHolder.txtPrepared = (TextView) rowView.findViewById(R.id.txtPrepared);
						viewHolder.txtBonus = (TextView) rowView.findViewById(R.id.txtBonus);
						viewHolder.txtVerbal = (TextView) rowView.findViewById(R.id.row_spell_verbal);
						viewHolder.txtSomatic = (TextView) rowView.findViewById(R.id.row_spell_somatic);
						viewHolder.txtMaterial = (TextView) rowView.findViewById(R.id.row_spell_material);
						viewHolder.txtRitual = (TextView) rowView.findViewById(R.id.row_spell_ritual);
						viewHolder.txtBonus2 = (TextView) rowView.findViewById(R.id.row_spell_bonus);
						viewHolder.txtConcentration = (TextView) rowView.findViewById(R.id.row_spell_concentration);
						viewHolder.txtSchool = (TextView) rowView.findViewById(R.id.row_spell_school);
						viewHolder.txtCasting = (TextView) rowView.findViewById(R.id.row_spell_casting);
						rowView.setTag(viewHolder);
				}
			} else {
				rowView = convertView;
			}

			if (type == ITEM_VIEW_TYPE_SEPARATOR) {
				TextView txtNivel = (TextView) rowView.findViewById(R.id.header_group_name);
				TextView txtDescripcion = (TextView) rowView.findViewById(R.id.header_group_descripcion);

				// With level sorting the header's level gives the title. Level -1 leaves the
				// second line empty instead of showing the header's name.
				if (sort.equals("level")){

					txtNivel.setText(mLevelManager.obtenerDescripcionLevel(itemSpell.getLevel(), false).toUpperCase());
					txtDescripcion.setVisibility(View.VISIBLE);

					if (itemSpell.getLevel() != -1){
						txtDescripcion.setText(Html.fromHtml(itemSpell.getName().toUpperCase()));
                    } else {
						txtDescripcion.setText("");
                    }

				} else {
					txtNivel.setText(itemSpell.getName());
				}

			}
			
			else {
			    viewHolder = (ViewHolder) rowView.getTag();
			    viewHolder.title.setText(itemSpell.getName());
			    String level =itemSpell.getSchool();
			    // Schools containing a space carry a level prefix. A cantrip entry shows
			    // "Cantrip"; otherwise the part before the last space is used with hyphens turned
			    // into spaces, so "1st-level evocation" gives "1st level". A school with no space
			    // falls back to LevelManager's short text for the numeric level.
			    if(level.contains(" "))
                    level = level.toLowerCase().contains("cantrip") ? "Cantrip" : level.substring(0, level.lastIndexOf(" ")).replace("-"," ");
                else
                    level = mLevelManager.obtenerDescripcionLevelCorto(itemSpell.getLevel());
			    viewHolder.lvl.setText(level);
                // The book label starts empty. Each book whose abbreviation or name appears in the
                // spell's book text overwrites it, so the last match in listBook wins.
                viewHolder.libro.setVisibility(View.VISIBLE);
                viewHolder.libro.setText("");
				
				for(int i=0; i<listBook.size(); i++){
					if(itemSpell.getBook().toLowerCase().contains(listBook.get(i).getAbreviatura().toLowerCase())
							|| itemSpell.getBook().toLowerCase().contains(listBook.get(i).getName().toLowerCase())){
						// In portrait, names over 20 characters are cut to 18 and followed by
						// "...", so a 25-character name shows 21 characters.
						if(context.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT &&
								listBook.get(i).getName().length()>20)
							viewHolder.libro.setText(listBook.get(i).getName().substring(0, 18)+"...");
						else
							viewHolder.libro.setText(listBook.get(i).getName());
					}
				}
		        // Badges are hidden first because a recycled row keeps the visibility left by the
		        // spell it showed before.
		        viewHolder.txtVerbal.setVisibility(View.GONE);
			    viewHolder.txtSomatic.setVisibility(View.GONE);
			    viewHolder.txtMaterial.setVisibility(View.GONE);
			    viewHolder.txtRitual.setVisibility(View.GONE);
			    viewHolder.txtConcentration.setVisibility(View.GONE);

		    	if(itemSpell.isRitual()){
		    		viewHolder.txtRitual.setVisibility(View.VISIBLE);
		    	}else{
		    		viewHolder.txtRitual.setVisibility(View.GONE);
		    	}	
		    	if(itemSpell.isConcentration()){		            		
		    		viewHolder.txtConcentration.setVisibility(View.VISIBLE);            		
		    	}else{		            			
		    		viewHolder.txtConcentration.setVisibility(View.GONE);
		    	}		
		    	
		    	viewHolder.txtVerbal.setVisibility(View.GONE);
			    viewHolder.txtSomatic.setVisibility(View.GONE);
			    viewHolder.txtMaterial.setVisibility(View.GONE);
		    	// The material note and the spaces are removed first, so "V, S, M (a feather)"
		    	// becomes "V,S,M".
		    	ArrayList<String> listComponents = ObtenerListaComponentes(itemSpell.getComponents().split("\\(")[0].toUpperCase().replace(" ", ""));
            	// Each letter returned turns on its badge; letters that aren't returned stay
            	// hidden from the reset above.
            	for(String component: listComponents){
            		if(component.equals("V"))
                		viewHolder.txtVerbal.setVisibility(View.VISIBLE);
	            	if(component.equals("S"))	            		
	            		viewHolder.txtSomatic.setVisibility(View.VISIBLE);
	            	if(component.equals("M"))
	            		viewHolder.txtMaterial.setVisibility(View.VISIBLE);
            	}

			    // Casting time is shown only up to its first comma, so "1 reaction, which you take
			    // when..." shows "1 reaction". A null or empty value hides the badge.
			    if(itemSpell.getCasting_time()==null || itemSpell.getCasting_time().isEmpty()){
			    	viewHolder.txtCasting.setVisibility(View.GONE);
			    }else{
			    	String casting = itemSpell.getCasting_time().contains(",") ? itemSpell.getCasting_time().substring(0, itemSpell.getCasting_time().indexOf(",")) : itemSpell.getCasting_time();
			    	viewHolder.txtCasting.setText(casting);
			    	viewHolder.txtCasting.setVisibility(View.VISIBLE);			    	
			    }
			    
			    // For cantrips the school is the text before the last space, so "Evocation
			    // cantrip" gives "Evocation", and Math.max makes the single word "cantrip" give an
			    // empty string. Otherwise it is the text after the last space: "1st-level
			    // evocation" gives "evocation", and text with no space is kept whole.
			    String listaSchool = itemSpell.getSchool().toLowerCase().contains("cantrip") ? itemSpell.getSchool().substring(0, Math.max(itemSpell.getSchool().lastIndexOf(" "), 0))
						: itemSpell.getSchool().substring(itemSpell.getSchool().lastIndexOf(" ")+1);

			    // Upper-cases the first letter. An empty school is shown as empty text so that an
			    // empty string is never indexed.
			    viewHolder.txtSchool.setText(listaSchool.isEmpty() ? "" : listaSchool.substring(0,1).toUpperCase()+listaSchool.substring(1));
			    viewHolder.txtSchool.setVisibility(View.VISIBLE);

				// The prepared and spellbook tabs show the spell's class, in that class's color,
				// plus the bonus badge. Other tabs list the spell's classes with commas shown as
				// slashes.
				if(tipoLista.equals("TabPrepared") || tipoLista.equals("TabSpellbook")){									
					viewHolder.subclass.setTextColor(TraerColor(itemSpell));					
					spellbookClass itemSpellbookClass=TraerSpellbookClass(itemSpell.getIdClaseSpellbook());
					if(itemSpellbookClass!=null)
						viewHolder.subclass.setText(itemSpellbookClass.getName());					
					else
						viewHolder.subclass.setText("");
					viewHolder.txtBonus2.setVisibility(View.GONE);
					if(itemSpell.isBonus())
						viewHolder.txtBonus2.setVisibility(View.VISIBLE);
				}else{					
					viewHolder.subclass.setText(itemSpell.getClases().replace(",", "/"));
				}
				
		        // The tag holds the row position as text; the click handler parses it back to find
		        // the spell in SpellFiltrado.
		        viewHolder.imgView.setTag(posicion + "");
		        
				// The listener is reattached on every bind, so a recycled icon acts on its current
				// position. It starts the first half of the flip, installs listeners for that
				// spell and flags the list as modified in preferences.
				viewHolder.imgView.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
		            	ivFlip = (ImageView) v;
		            	ivFlip.clearAnimation();
		    			ivFlip.setAnimation(animation1);
		    			ivFlip.startAnimation(animation1); 
		            	posicion_clic = posicion;
		            	setAnimListners(SpellFiltrado.get(Integer.parseInt(v.getTag().toString())));
		            	ListaModificada();
				    }
				});

			
				// The icon state string picks the look. "CHECKED" gives a tick on a fixed-color
				// circle with 10dp padding. "SPELLBOOK" gives the spellbook icon in the class
				// color with 5dp padding, plus a prepared dot when getPrepared is non-zero.
				// "PREPARED" gives the same icon with the dot always shown. Any other value gives
				// an empty bordered circle.
				if(SpellFiltrado.get(position).getIcon().equals("CHECKED")){
					int verticalPaddingCasteo = (int) (10 * scale + 0.5f);
			        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);      
			        drawable.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong("FF585858",16) , PorterDuff.Mode.SRC));		                
			        viewHolder.imgView.setBackgroundDrawable(drawable);		            				    
					viewHolder.imgView.setImageResource(R.drawable.ic_done_white_48dp);
			        viewHolder.imgView.setPadding(verticalPaddingCasteo,verticalPaddingCasteo,verticalPaddingCasteo,verticalPaddingCasteo);
			        SpellFiltrado.get(position).setIcon("CHECKED");					        
				}else	if(SpellFiltrado.get(position).getIcon().equals("SPELLBOOK")){		
					verticalPadding = (int) (5 * scale + 0.5f);
			        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);   
			        drawable.setColorFilter(new PorterDuffColorFilter(TraerColor(itemSpell), PorterDuff.Mode.SRC));	                
			        viewHolder.imgView.setBackgroundDrawable(drawable);		            				    
					viewHolder.imgView.setImageResource(R.drawable.ic_in_spellbook_white_48dp);

					if(itemSpell.getPrepared()!=0){	
						this.customView(viewHolder.txtPrepared, TraerColor(itemSpell), ContextCompat.getColor(context, R.color.white), scale);
						viewHolder.txtPrepared.setVisibility(View.VISIBLE);			 
					}else{
						viewHolder.txtPrepared.setVisibility(View.GONE);
					}

			        viewHolder.imgView.setPadding(verticalPadding,verticalPadding,verticalPadding,verticalPadding);
			    }else if(SpellFiltrado.get(position).getIcon().equals("PREPARED")){            
			        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);            			
			        drawable.setColorFilter(new PorterDuffColorFilter(TraerColor(itemSpell), PorterDuff.Mode.SRC));		                
			        viewHolder.imgView.setBackgroundDrawable(drawable);		            				    
					viewHolder.imgView.setImageResource(R.drawable.ic_in_spellbook_white_48dp);								
					this.customView(viewHolder.txtPrepared, TraerColor(itemSpell), ContextCompat.getColor(context, R.color.white), scale);
					viewHolder.txtPrepared.setVisibility(View.VISIBLE);						
			    }else{
			    	Drawable drawable = (Drawable)context.getResources().getDrawable(R.drawable.round_button_border);	
			    	viewHolder.imgView.setBackgroundDrawable(drawable);
					viewHolder.imgView.setImageResource(0);	
			    }			
				
				rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));

				// Checked rows get a solid highlight color instead of the selector background.
				if(!SpellFiltrado.get(position).getIcon().equals("CHECKED")){					
					rowView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
				}else{
					rowView.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
				}
			}
        }catch(Exception e){		
			}
		// Returns the row as far as it was bound; an exception during binding is caught above and
		// not rethrown.
		return rowView;
	}

	/**
	 * Gives a view a filled oval background 15dp across with a 1dp border in bcolor. With scale
	 * 3.0 that is 45 px across and a 3 px border.
	 */
	public static void customView(View view, int color, int bcolor, float scale) {		
		int dimension =  (int) (15 * scale + 0.5f);
	    GradientDrawable gd = new GradientDrawable();
	    gd.setShape(GradientDrawable.OVAL);
	    gd.setSize(dimension, dimension);
	    gd.setColor(color);
	    gd.setStroke((int) (1 * scale + 0.5f), bcolor);
	    view.setBackgroundDrawable(gd);
    }
	
	/**
	 * Input is upper-case with spaces removed, like "V,S,M". Patterns are tried from longest to
	 * shortest and the first hit wins, so "V,M" gives V and M, and a bare "S" gives only S.
	 */
	private ArrayList<String> ObtenerListaComponentes(String componentes){
		ArrayList<String> lista = new ArrayList<String>();		
		if(componentes.contains("V,S,M")){
    		lista.add("V");
    		lista.add("S");
    		lista.add("M");
    	}else if(componentes.contains("V,S")){    		
    		lista.add("V");
    		lista.add("S");
    	}else if(componentes.contains("V,M")){    		
    		lista.add("V");
    		lista.add("M");
    	}else if(componentes.contains("S,M")){    		
    		lista.add("S");
    		lista.add("M");
    	}else if(componentes.contains("V")){
    		lista.add("V");
    	}else if(componentes.contains("S")){
    		lista.add("S");
    	}else if(componentes.contains("M")){
    		lista.add("M");
    	}			    	
		return lista;
	}
	
	/**
	 * The color comes from the spell's class, parsed as hex after dropping "#", and the long is
	 * cast to an int ARGB value. An eight-digit value keeps its alpha byte, while a six-digit one
	 * such as "#112233" gives alpha 0. Without a matching class the fixed default is used.
	 */
	private int TraerColor(spell spl){	
		long color = Long.parseLong("FF26a69a",16);
		spellbookClass itemSpellbookClass=TraerSpellbookClass(spl.getIdClaseSpellbook());
		if(itemSpellbookClass!=null){				
			color = Long.parseLong(itemSpellbookClass.getColor().replace("#",""),16);
		}	
		return (int) color;
	}
	
	/**
	 * Linear search that returns the first class with this id, or null when none matches or the
	 * list is unset.
	 */
	private spellbookClass TraerSpellbookClass (int id){
		spellbookClass spellclass=null;
		if(ListasClasesSpellbook!=null){
			for(spellbookClass itemClass: ListasClasesSpellbook){
				if(id==itemClass.getId()){
					spellclass = itemClass;
					break;
				}
			}			
		}
		return spellclass;
	}
	
	/**
	 * One listener serves both halves of the flip. Setting it replaces the listener from the
	 * previous tap, so it always acts on the last tapped spell. Only the start events do anything;
	 * the end and repeat callbacks are empty.
	 */
	private void setAnimListners(final spell sp){		
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {           
            public void onAnimationStart(Animation animation) {
            	 // The first half toggles the spell. Unchecking looks up the list's entries in the
            	 // database to decide whether the spell goes back to "SPELLBOOK" or to "GENERAL".
            	 if( animation == animation1){      			 			
					if(sp.getIcon().equals("CHECKED")){
						HashMap<Integer, String> listaLibro = db.traerCodigosSpells_spellList(codigoSpellList);
		                if(listaLibro.size()!=0){  
       						for(Map.Entry<Integer, String> entry : listaLibro.entrySet()){
       				           	// Each value is comma separated, and its first field is compared
       				           	// with the spell id, so a value starting "42," matches spell 42. A
       				           	// match sets "SPELLBOOK" and stops the loop; each miss sets
       				           	// "GENERAL". The result is "SPELLBOOK" if any entry matches and
       				           	// "GENERAL" otherwise.
       				           	String [] arraySpell=entry.getValue().split(","); 
       				           	if(Integer.parseInt(arraySpell[0])==sp.getId()){
	       				           	Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);      
			                        drawable.setColorFilter(new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC));		                
			                        ivFlip.setImageDrawable(drawable);			                      
			                        sp.setIcon("SPELLBOOK");       				           		
	       				            break;
       				           	}else{       				           		
       				           		Drawable drawable = (Drawable)context.getResources().getDrawable(R.drawable.round_button_border);	
						    		drawable.setColorFilter(new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC));
						    		ivFlip.setImageDrawable(drawable);
					                ivFlip.setImageResource(0);			                    					                     
		       				        sp.setIcon("GENERAL");
       				           	}			                       				           	       				           	 
       						}
		                }else {
		                	// With no entries at all, the spell becomes "GENERAL".
		                	Drawable drawable = (Drawable)context.getResources().getDrawable(R.drawable.round_button_border);	
		                	drawable.setColorFilter(new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC));
					    	ivFlip.setImageDrawable(drawable);
				            ivFlip.setImageResource(0);			                    					                     
				            sp.setIcon("GENERAL");
		                } 
		                // Drops the spell from the selection, matching it by id and class id.
		                RemoverItem(sp);

		                checkedCount--;
			        }else{			
			            // Checking adds the spell to the shared selection.
			            sp.setIcon("CHECKED");
			            SpellSeleccionado.add(sp);

                        checkedCount++;
			        }		
					// The second half starts as soon as the first half starts; its own start event
					// triggers the redraw below.
					ivFlip.clearAnimation();
					ivFlip.setAnimation(animation2);
					ivFlip.startAnimation(animation2);	
                    // Only the fragment named by tipoLista is given the new count and selection.
                    if(tipoLista.equals("TabPrepared"))
                    	mFragmentTabPrepared.CambiarActionBar(checkedCount,SpellSeleccionado);  
                    if(tipoLista.equals("TabSpellbook"))
                    	mFragmentTabSpellbook.CambiarActionBar(checkedCount,SpellSeleccionado);
                    if(tipoLista.equals("TabAllSpells"))
                    	mFragmentTabAllSpells.CambiarActionBar(checkedCount,SpellSeleccionado);
				}else {
					// Rebinding through getView redraws the icon from its new state string.
					notifyDataSetChanged();
				}            	
            }           

            public void onAnimationEnd(Animation animation) {                    

            }

            public void onAnimationRepeat(Animation animation) {  

            }
        };
        animation1.setAnimationListener(animationListener);
        animation2.setAnimationListener(animationListener);
	}

	private boolean spellSubclase(spell itemSpell){
		boolean aparece = true;
		for(int i=0; i<codigosSpellSubclase.size(); i++){
			if(itemSpell.getId()==codigosSpellSubclase.get(i)){
				aparece=false;
				break;
			}
		}
		return aparece;
	}
	
	/**
	 * Removes only the first entry with both the same id and the same class id, so a spell held
	 * under two classes stays selected under the other one. Nothing happens when no entry matches.
	 */
	private void RemoverItem(spell sp){
        int posicion=-1;
        for(int i = 0; i < SpellSeleccionado.size(); i++){
        	if(SpellSeleccionado.get(i).getId()== sp.getId() && 
        			SpellSeleccionado.get(i).getIdClaseSpellbook()==sp.getIdClaseSpellbook()){
        		posicion=i;
        		break;        		
        	}
        }
        if(posicion!=-1){        	
        	SpellSeleccionado.remove(posicion);        	
        }       							
	}
	
	/**
	 * Sets LISTA_MODIFICADA in "MyPrefsOrder"; commit writes synchronously on the calling thread.
	 */
	private void ListaModificada(){
		SharedPreferences settings = context.getSharedPreferences("MyPrefsOrder", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("LISTA_MODIFICADA", true);
		editor.commit();
	}
	
	@Override
	public Filter getFilter() {
	    // Returns the same filter instance on every call.
	    if (mFilter == null) {mFilter = new ItemFilter();}
	    return mFilter;
	}
	
	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			try{
			    // With a constraint, headers are handled inline. Spells with negative ids are
			    // headers, the latest one is held in temp, and it is added once, just before the
			    // first match under it.
			    if (constraint != null) {
			    	
			        constraint=constraint.toString().toLowerCase();
			        ArrayList<spell> listaNueva = new ArrayList<spell>();
			        spell temp=null;
			        boolean encabezadoAgregado=false;
			         
			        for (int i=0;i<SpellList.size();i++) {
			        	spell sp = SpellList.get(i);			 	            	
			        	// Without search, the first pass applies the level and school selections;
			        	// level 0 with "All Schools" copies every entry.
			        	if(!search){
			        		if(filterByLevel!=0){			        			
			        			if(!filterBySchool.equals("All Schools")){
			        				// Level and school together keep only exact matches, and no
			        				// headers are added in this branch.
			        				if(sp.getLevel()==filterByLevel && sp.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
			        					listaNueva.add(sp);	
			                		}
			        			}else{
			        				// A level with all schools keeps spells of that level grouped
			        				// under their headers. With headers H1 (spells A at level 1, B
			        				// at level 2) and H2 (C at level 1) and filter 1, the first
			        				// pass gives H1, A, H2, C.
			        				if(sp.getId()>=0){ 
			        						if(sp.getLevel()==filterByLevel){	
			        							if(!encabezadoAgregado){
			        								listaNueva.add(temp);
			        								encabezadoAgregado=true;
			        							}
			        							listaNueva.add(sp);
			        						}
			        				}else{
			        					encabezadoAgregado=false;		     
		        						temp=sp;
			        				}
			        			}
				        	}else{
		        				if(!filterBySchool.equals("All Schools")){		  
	        						if(sp.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
	        							listaNueva.add(sp);
	        						}
	        					}else{
	        						listaNueva.add(sp);
	        					}
			        		}
			        	}else{
			        		// Search keeps spells whose lower-cased name contains the constraint,
			        		// grouped under their headers in the same way.
			        		if(sp.getId()>=0){	
			                	if(sp.getName().toLowerCase().contains(constraint.toString())){
			                		if(!encabezadoAgregado){
			        					listaNueva.add(temp);
			        					encabezadoAgregado=true;
			        				}
			                		listaNueva.add(sp);
			                	}
			        		}else{
		        				encabezadoAgregado=false;		     
	        					temp=sp;
			        		}
				        }           
			        }
			        
			        // A second pass runs whenever a level or school is set, including after a
			        // search. It keeps entries at the chosen level or at level 0 that also match
			        // the school when one is chosen.
			        if(filterByLevel!=0 || !filterBySchool.equals("All Schools")){		        
				        ArrayList<spell> FilterList = new ArrayList<spell>();
				        for(int i = 0; i < listaNueva.size(); i++){				        	
			            	spell sp = (spell) listaNueva.get(i);
			            	if(filterByLevel!=0){
				            	if(!filterBySchool.equals("All Schools")){
				            		if((sp.getLevel()==filterByLevel || sp.getLevel()==0) && sp.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
				            			FilterList.add(sp);
				                	}				            		
				                }else{
				                	if(sp.getLevel()==filterByLevel || sp.getLevel()==0){	
			        					FilterList.add(sp);		
			        				}			            		
				                }
			            	}else{		            		
		        				if(!filterBySchool.equals("All Schools")){		  
	        						if(sp.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
	        							FilterList.add(sp);
	        						}
	        					}	
		            		}
			        	}
				        listaNueva=FilterList;
			        }
			        results.count = listaNueva.size();
			        results.values = listaNueva;
			             
			    }else {		    	
			    	// With no constraint, the matches are collected in a new list. Level 0 filter
			    	// plus "All Schools" publishes the full SpellList.
			    	synchronized (this) {
			    		ArrayList<spell> listaFiltrada = new ArrayList<spell>();
			    		// This path never adds headers, and the level filter also keeps level 0
			    		// entries.
			    		if(filterByLevel!=0){
				    		if(!filterBySchool.equals("All Schools")){
				    			for (int i = 0, l = SpellList.size(); i < l; i++) {
				    				spell sp = SpellList.get(i);
				    				if((sp.getLevel()==filterByLevel || sp.getLevel()==0) && sp.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())){
					    				listaFiltrada.add(sp);
					    			}
				    			}
				    		}else{	
				    			for (int i = 0, l = SpellList.size(); i < l; i++) {
				    				spell sp = SpellList.get(i);
			    					if(sp.getLevel()==filterByLevel || sp.getLevel()==0){
			    						listaFiltrada.add(sp);
			    					}
				    			}
				    		}
			    			results.values = listaFiltrada;
						    results.count = listaFiltrada.size();
			    		}else{
			    		if(!filterBySchool.equals("All Schools")){				        
					        for(int i = 0, l = SpellList.size(); i < l; i++) {
				            	spell sp = SpellList.get(i);
				            	if(sp.getSchool().toLowerCase().contains(filterBySchool.toLowerCase()))	        				
			        					listaFiltrada.add(sp);
					        }
	        				results.values = listaFiltrada;
		        			results.count = listaFiltrada.size();
				            
			       		}else{
			       			results.values = SpellList;
				        	results.count = SpellList.size();
			       		}			    		
			    		}
			    	}
			    }
			}catch(Exception e){}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,	FilterResults results) {
				// Replaces the displayed list with the published one and redraws; the value may be
				// the SpellList object itself.
				SpellFiltrado=  (ArrayList<spell>) results.values;
				notifyDataSetChanged();
		}
		
	}
	
	// Inserts a header entry before each run of spells sharing the same first letter
	public ArrayList<spell> AgregarCabecera(ArrayList<spell> lista){
		// Builds and returns a new list and leaves the input unchanged.
		ArrayList<spell> listaSpells = new ArrayList<spell>();
		char[] palabraTraducida= null ;
		char[] palabra;
		// Header ids count down from -1 (-1, -2, ...), so they stay negative and the filter
		// recognises them as headers.
		int id=-1;
		for(int i=0; i<lista.size(); i++){
			String palabraNormal=lista.get(i).getName();
			boolean separador=false;
			palabra=null;
			// The first entry gets a header unless it is already one. A later entry gets one when
			// its first character differs from the previous entry's, compared case-sensitively,
			// and never when it is itself a header. For example "Aid", "Alarm", "Bane" become "A",
			// Aid, Alarm, "B", Bane.
			if(i==0 && !lista.get(i).isSeparator) {
				palabraTraducida=palabraNormal.toCharArray();
				separador=true;
            }else{              
            	if(i>0){
            	palabraNormal=lista.get(i-1).getName();
            	palabra=palabraNormal.toCharArray();		        		
				palabraNormal=lista.get(i).getName();
				palabraTraducida=palabraNormal.toCharArray();
	            separador= (palabraTraducida[0]==palabra[0]||lista.get(i).isSeparator) ? false : true;
            	}
            }
			  if(separador){
  				// The header takes the letter as its name and is passed separador, which is true
  				// here.
  				listaSpells.add(new spell(id, String.valueOf(palabraTraducida[0]), "", 0, "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", separador, "", false, false));
  				id--;
  			  }		            	
  			  listaSpells.add(lista.get(i));
		}

		return listaSpells;
	}   
	   
    /**
     * Always null; rows are read from SpellFiltrado directly.
     */
    public spell getItem(int pos) {
		return null;
	}
 
	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int pos) {
		return 0;
	}
}
