/*
 * Binds a list of spells to row_all_spell rows in a RecyclerView and passes taps on a row to a
 * SpellbookTabPrepared listener. onBindViewHolder derives short labels from the spell's text
 * fields: level, school, components and casting time. It first hides the component and flag
 * badges, because holders are reused, and then shows only those that apply.
 * ObtenerListaComponentes turns the normalized component text into the letters V, S and M. The
 * list passed to the constructor is held by reference, so the caller's changes show once the
 * adapter is notified.
 */
package com.belrador.spellbooks.TabSpellbookNew;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrador.db.spell;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private final List<spell> mValues;
    /**
     * May be null; the row click checks it before calling.
     */
    private final SpellbookTabPrepared.OnListFragmentInteractionListener mListener;

    LevelManager mLevelManager = new LevelManager();

    public RecyclerViewAdapter(List<spell> items, SpellbookTabPrepared.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Inflates against the parent without attaching it, so the parent's layout params apply
        // and RecyclerView can add the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_all_spell, parent, false);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
       // mItem is updated on every bind, so a click reports the spell the holder currently shows,
       // not the one from an earlier position.
       holder.mItem = mValues.get(position);
        spell sp = mValues.get(position);
        holder.title.setText(sp.getName());
        /*
        Si no se ha podido obtener correctamente el nombre de la escuela
        a la cual pertenece, entonces tomamos el nombre desde el nivel
        */
        String txtLevel ="";
        // School text with a space is treated as "level school". For example, "3rd-level
        // evocation" becomes "3rd-level" before the last space, then "3rd level". Text without a
        // space falls back to LevelManager's short level description.
        if (sp.getSchool().contains(" ")) {
            if(sp.getSchool().toLowerCase().contains("cantrip"))
                txtLevel = "Cantrip";
            else
                txtLevel = sp.getSchool().substring(0, sp.getSchool().lastIndexOf(" "));
            txtLevel =txtLevel.replace("-"," ");

        }
        else {
            txtLevel =mLevelManager.obtenerDescripcionLevelCorto(sp.getLevel());

        }
        holder.lvl.setText(txtLevel);
        //mostramos el libro al cual pertenece
        holder.libro.setVisibility(View.VISIBLE);
        holder.libro.setText(sp.getBook());

        // All badges are hidden first, so a reused holder does not keep badges from an earlier
        // spell.
        holder.txtVerbal.setVisibility(View.GONE);
        holder.txtSomatic.setVisibility(View.GONE);
        holder.txtMaterial.setVisibility(View.GONE);
        holder.txtRitual.setVisibility(View.GONE);
        holder.txtConcentration.setVisibility(View.GONE);

        if(sp.isRitual())
            holder.txtRitual.setVisibility(View.VISIBLE);
        else
            holder.txtRitual.setVisibility(View.GONE);


        if(sp.isConcentration())
            holder.txtConcentration.setVisibility(View.VISIBLE);
        else
            holder.txtConcentration.setVisibility(View.GONE);

        holder.txtVerbal.setVisibility(View.GONE);
        holder.txtSomatic.setVisibility(View.GONE);
        holder.txtMaterial.setVisibility(View.GONE);

        // Example: "V, S, M (a feather)" becomes "V,S,M": the material note is not read.
        String componentes =sp.getComponents().split("\\(")[0].toUpperCase().replace(" ","");
        // The input is already uppercased, has spaces removed and is cut before any "(", so "V, S,
        // M" arrives as "V,S,M".
        ArrayList<String> componentesSpells = ObtenerListaComponentes(componentes);

        for(String a : componentesSpells){
            if(a.equals("V")){
                holder.txtVerbal.setVisibility(View.VISIBLE);
            }
            if(a.equals("S")) {
                holder.txtSomatic.setVisibility(View.VISIBLE);
            }
            if(a.equals("M")){
                holder.txtMaterial.setVisibility(View.VISIBLE);
            }
        }


        // Null or empty casting time hides the label. Otherwise only the text before the first
        // comma is shown, for example "1 reaction, which you take..." becomes "1 reaction".
        if(sp.getCasting_time()==null || sp.getCasting_time().isEmpty()){
            holder.txtCasting.setVisibility(View.GONE);
        }else
        {
            String casting = "";
            if(sp.getCasting_time().contains(",")){
                casting = sp.getCasting_time().substring(0,sp.getCasting_time().indexOf(","));
            }else
                casting=sp.getCasting_time();

            holder.txtCasting.setText(casting);
            holder.txtCasting.setVisibility(View.VISIBLE);
        }

        //determinamos cual es la escuela
        String school = "";
        // For cantrips the school is the text before the last space, so "Evocation cantrip" gives
        // "Evocation". For other spells it is the text after the last space, so "3rd-level
        // evocation" gives "evocation".
        if(sp.getSchool().toLowerCase().contains("cantrip"))
            school =sp.getSchool().substring(0,sp.getSchool().lastIndexOf(" "));
        else
            school =sp.getSchool().substring(sp.getSchool().lastIndexOf(" ")+1);

        // Capitalizes the first letter, so "evocation" becomes "Evocation".
        school =school.substring(0,1).toUpperCase() + school.substring(1);


        holder.txtSchool.setText(school);


        holder.txtSchool.setVisibility(View.VISIBLE);
        holder.imgView.setTag(position + "");

        // The listener reads holder.mItem at click time rather than the captured position, so it
        // reports the current item after the list changes.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });


    }


    /**
     * Obtenermos los componentes en un array
     */
    private ArrayList<String> ObtenerListaComponentes(String Components){
        // Checks combinations from the most letters to the fewest, and the first match wins. For
        // example, "V,M" yields V and M, and "M" yields only M. A single V or S counts only at the
        // start of the string, while a lone M can appear anywhere. Text that matches none of these
        // gives an empty list.
        ArrayList<String> lista = new ArrayList<>();
        //1.  V S M
        if(Components.contains("V,S,M"))
        {
            lista.add("V");
            lista.add("S");
            lista.add("M");
        }else
            //2.  V S
            if(Components.contains("V,S"))
            {
                lista.add("V");
                lista.add("S");
            }else
                //3.  V M
                if(Components.contains("V,M"))
                {
                    lista.add("V");
                    lista.add("M");
                }else
                    //4.  S M
                    if(Components.contains("S,M"))
                    {
                        lista.add("S");
                        lista.add("M");
                    }else
                         //5  V
                        if(Components.startsWith("V"))
                         {
                                lista.add("V");
                        }else
                            //6. S
                            if(Components.startsWith("S"))
                            {
                                lista.add("S");
                            }else
                                //7. M
                                if(Components.contains("M"))
                                {
                                    lista.add("M");
                            }
        return lista;
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list directly, so it always reflects the list's current
        // contents.
        return mValues.size();
    }

    /**
     * Looks up every row view once, when the holder is created. mItem holds the spell from the
     * latest bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        TextView title;
        TextView lvl;
        TextView libro;
        TextView txtPrepared;
        TextView txtVerbal;
        TextView txtSomatic;
        TextView txtMaterial;
        TextView txtRitual;
        TextView txtConcentration;
        TextView txtSchool;
        TextView txtCasting;

        TextView txtBonus;
        TextView txtBonus2;
        TextView cantidadPrerared;
        TextView subclass;
        ImageView imgView;

        public spell mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            title = (TextView) view.findViewById(R.id.text);
            lvl = (TextView)view.findViewById(R.id.txtlvl);
            libro = (TextView)view.findViewById(R.id.txtlibro);
            imgView = (ImageView)view.findViewById(R.id.imgView);
            subclass = (TextView)view.findViewById(R.id.txtsubclass);
            txtPrepared = (TextView)view.findViewById(R.id.txtPrepared);
            txtBonus = (TextView)view.findViewById(R.id.txtBonus);
            txtVerbal = (TextView)view.findViewById(R.id.row_spell_verbal);
            txtSomatic = (TextView)view.findViewById(R.id.row_spell_somatic);
            txtMaterial = (TextView) view.findViewById(R.id.row_spell_material);
            txtRitual = (TextView)view.findViewById(R.id.row_spell_ritual);
            txtBonus2 = (TextView)view.findViewById(R.id.row_spell_bonus);
            txtConcentration = (TextView)view.findViewById(R.id.row_spell_concentration);
            txtSchool = (TextView)view.findViewById(R.id.row_spell_school);
            txtCasting = (TextView)view.findViewById(R.id.row_spell_casting);

        }

    }

}
