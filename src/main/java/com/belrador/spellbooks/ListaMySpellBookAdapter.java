/*
 * Lists the user's spellbooks as rows that show the name, a line with race and subrace, a line
 * with each class and its level, an edit button and, optionally, a cover image. getView reuses row
 * views through a ViewHolder kept in the view tag and fills them from the list passed to the
 * constructor. It resolves race and class ids into names by scanning the race and class lists
 * given at construction. The imageSpellbook flag is read on every bind, so it must be set before
 * the list is drawn.
 */
package com.belrador.spellbooks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrador.db.clase;
import com.belrador.db.race;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ListaMySpellBookAdapter extends BaseAdapter{

	public boolean imageSpellbook;
	/**
	 * Holds the caller's list itself, so a change to that list shows up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<spellbook>  lista_spellbook = new ArrayList<>();
	private Context                      context;
	private LayoutInflater               layoutInflater;
	int level_seleccionado;
	int checkedCount=0;
	int posicion_clic;
	ImageView ivFlip;
	private ArrayList<clase> listaClases;
    private ArrayList<race> listaRaces;
    LevelManager mLevelManager = new LevelManager();
    int dpAsPixels;
	
	public ListaMySpellBookAdapter(ArrayList<spellbook> mSpellBook, Context _context,ArrayList<clase> _listaClases, ArrayList<race> _listaRaces) {
		lista_spellbook = mSpellBook;
		context         = _context;
		listaClases = _listaClases;
		listaRaces = _listaRaces;
		imageSpellbook = false;
		animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
		layoutInflater = LayoutInflater.from(context);
	      // Converts 200 dp to pixels, rounded to nearest, for the image height; at density 1.5
	      // this gives (int)(300 + 0.5) = 300.
	      Resources r = _context.getResources();
	       dpAsPixels = (int) (200*r.getDisplayMetrics().density + 0.5f);
	}
	
	@Override
	public int getCount() {
		return lista_spellbook.size();
	}

	@Override
	public spellbook getItem(int position) {
		return lista_spellbook.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		// The ViewHolder caches child views in the row's tag, so recycled rows skip findViewById.
		ViewHolder holder = null;
		
		if (convertView == null) {
			
			convertView = layoutInflater.inflate(R.layout.row_my_spellbook, null);
    		
			holder = new ViewHolder();
			holder.name            = (TextView) convertView.findViewById(R.id.txtName_my_spell_list);
			holder._class            = (TextView) convertView.findViewById(R.id.txtClase_my_spell_list);
			holder.imgView            = (ImageButton)convertView.findViewById(R.id.btnEditar_my_spell_list);
			holder.imgSpellbook            = (ImageView)convertView.findViewById(R.id.imgSpellbook);
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(((spellbook)getItem(position)).getName());
        // getRace must hold a decimal integer string, or parseInt throws; the race line always
        // ends with a newline before the classes are appended.
        String clases=obtenerRace(Integer.parseInt(((spellbook)getItem(position)).getRace()),((spellbook)getItem(position)).getSubrace())+"\n";
        if(getItem(position)!=null) {
            for(spellbookClass mClase:getItem(position).getListaClases()) {
                // Each class adds "Name level/", so a Wizard 3 and Cleric 2 book gives
                // "Elf\nWizard 3/Cleric 2/" before trimming.
                clases += obtenerClase(mClase.getClase(), 0) + " "+mClase.getLevel()+"/";
            }
        }
        // Cuts the trailing "/"; with no classes it cuts the newline instead, leaving only the
        // race.
        if(clases.length()>0) clases=clases.substring(0,clases.length()-1);
		holder._class.setText(clases);
		


		if(imageSpellbook) {
			// Loads the cover from the public pictures folder, scaled to screen width by the 200
			// dp height and centre-cropped.
			Picasso.with(context).load(new File(Environment
					.getExternalStoragePublicDirectory(
							NewSpellbook.MY_RUTA_PICTURES).toString() + "/"
							+ ((spellbook)getItem(position)).getImagen()))
							.resize(context.getResources().getDisplayMetrics()
									.widthPixels, dpAsPixels).centerCrop()
									.into(holder.imgSpellbook);
		}
		// The listener is set again on every bind, so a recycled row opens the spellbook at its
		// current position, passed under CODIGO_SPELLBOOK.
		holder.imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mInt=new Intent(context,NewSpellbook.class);
				mInt.putExtra("CODIGO_SPELLBOOK",getItem(position).getId());
				context.startActivity(mInt);
			}
		});
		

		// These transparent backgrounds and secondary colours are applied only when no cover image
		// is shown.
		if(!imageSpellbook){
			holder.name.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			holder.name.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
			holder._class.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			holder._class.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
			holder.imgView.setColorFilter(ContextCompat.getColor(context, R.color.colorIcon));
		}
		return convertView;
	}
	
	
    /**
     * Decodes the file at path when it exists; otherwise it decodes a bundled drawable.
     */
    private Bitmap GetBitmatImage(String path) {
		File archivo = new File(path);
		Bitmap bitmap= null;
		if(archivo.exists()){
			bitmap=BitmapFactory.decodeFile(archivo.getAbsolutePath());
		}else{
			bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.cleric);
		}
		return bitmap;
	}

	static class ViewHolder {
		TextView     name;
		ImageButton  imgView;
        TextView    _class;
        ImageView imgSpellbook;
	}
	
	Animation animation1;
	Animation animation2;

    /**
     * When tipoLevelCero is set, level 0 is described as "Level 0"; all other cases go to
     * LevelManager.
     */
    private String ObtenerDescripcitonLevel(int _level) {
        if(!tipoLevelCero){
            return mLevelManager.obtenerDescripcionLevel(_level,tipoLevelCero);
        }
        return (_level==0)?"Level 0":mLevelManager.obtenerDescripcionLevel(_level,tipoLevelCero);
    }
	/**
	 * The last race whose id matches wins for each of race and subrace; if the subrace name
	 * contains the race name it replaces it ("Elf" plus "High Elf" gives "High Elf"), otherwise
	 * both are joined ("Dwarf" plus "Hill" gives "Dwarf-Hill"). With no race match the text stays
	 * "Race".
	 */
	private String obtenerRace(int _race, int _subrace) {
        String race="Race";
        String subrace="";
        for(race r :listaRaces) {
            if(r.getId()==_race){
                race=r.getName();
            }
            if(r.getId()==_subrace){
                subrace=r.getName();
            }
        }
        if(!subrace.equals(""))
		if(subrace.contains(race)){
			race=subrace;
		}else{
			race+="-"+subrace;
		}
        return race;
    }

    /**
     * With _subclass 0 this returns the class name; otherwise it returns "Class - Subclass",
     * looking both ids up in the same list. An unmatched id yields "".
     */
    private String obtenerClase(int _class, int _subclass) {
        String classs="";
        for(int i=0;i<listaClases.size();i++) {
            if(listaClases.get(i).getId()==_class){
                if (_subclass==0) {
                    classs= listaClases.get(i).getName();
                }else{
                    for (int j = 0; j < listaClases.size(); j++) {
                        if(listaClases.get(j).getId()==_subclass){
                            classs=listaClases.get(i).getName()+" - "+filtrarTexto(listaClases.get(j).getName(),listaClases.get(i).getType());
                        }
                    }
                }
            }
        }
        return classs;
    }
    /**
     * Strips leading whitespace only: "  ab " becomes "ab ".
     */
    public static String ltrim(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }
    /**
     * Strips trailing whitespace only; an all-whitespace string drops to i = -1 and returns "".
     */
    public static String rtrim(String s) {
        int i = s.length()-1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return s.substring(0,i+1);
    }
    /**
     * Returns the word unchanged; type is not consulted.
     */
    private String filtrarTexto(String palabra, String type) {
        return palabra;
    }
    public boolean tipoLevelCero;
}
