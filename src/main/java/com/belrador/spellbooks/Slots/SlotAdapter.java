/*
 * Feeds a ListView with a mixed list of spells. Entries flagged isSeparator render as level
 * headers, and all others render as slot rows with a round colored button. getItemViewType splits
 * the two kinds so the list recycles header and row views separately. getView inflates a view and
 * caches a ViewHolder in its tag, then fills it from the spell at that position.
 * ListasClasesSpellbook and NombreClasesSpellbook are public and not set by the constructor, so
 * they must be assigned before the first header is drawn. Tapping a row's button removes that
 * spell from SpellList and reports it to the hosting ActivitySlots.
 */
package com.belrador.spellbooks.Slots;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.db.spell;
import com.belrador.db.spellbookClass;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

/**
 * Adapter para mostrar el spellList al usuario
 */
public class SlotAdapter extends BaseAdapter {

    /**
     * Android needs getItemViewType values in the range 0 to getViewTypeCount() minus 1, so the
     * two types are 0 and 1 and the count is 2.
     */
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    public String filterBySchool = "";
    public ArrayList<spell> SpellList = new ArrayList<>();
    public ArrayList<Integer> SpellSeleccionado = new ArrayList<>();
    public ArrayList<slot> ListaSlots = new ArrayList<>();
    public int checkedCount = 0;
    public ImageView ivFlip;
    Layout row;
    boolean checked = true;
    private Context context;
    public Boolean all = false;
    public Boolean favorite = false;
    public Boolean search = false;
    public  int filterByLevel = 0;
    String  sort;


    public boolean chooseSlot =false;

    LevelManager mLevelManager = new LevelManager();

    public ArrayList<spellbookClass> ListasClasesSpellbook;
    public String[] NombreClasesSpellbook;


    Animation animation1 ;
    Animation animation2 ;
    /**
     * Stores the spells by reference, along with the filters, the sort key and the slots, and
     * loads two animations from the context. The context must be an ActivitySlots, because the row
     * click casts it to that type. sort must be non-null once a header is bound.
     */
    public SlotAdapter(ArrayList<spell> spellList, Context context,
                       Boolean all, Boolean favorite, Boolean search,
                       int filterByLevel,String filterBySchool,String sort,ArrayList<slot> listaSlots) {
        SpellList = spellList;
        this.context = context;

        this.all = all;
        this.favorite = favorite;
        this.search =search;
        this.filterByLevel = filterByLevel;
        this.filterBySchool = filterBySchool;
        this.sort = sort;
        this.ListaSlots =listaSlots;
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);

    }

    @Override
    public int getCount() {
        // The count includes separator entries, since headers live in SpellList as ordinary spell
        // objects.
        return SpellList.size();
    }

    @Override
    public spell getItem(int position) {
        return null;

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Obtenemos la cantidad de tipos de vista
     */
    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    /**
     * Obtenemos el tipo de item
     */
    @Override
    public int getItemViewType(int position) {
        // A spell with isSeparator set becomes a header row; every other spell is a slot row.
        spell currentItem = SpellList.get(position);
        if (currentItem.isSeparator) {
            return ITEM_VIEW_TYPE_SEPARATOR;
        } else {
            return ITEM_VIEW_TYPE_REGULAR;
        }
    }


    /**
     * Determina si el item es habilitado
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    /**
     * Obtenemos la vista de todos los items segun su grupo
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final spell sp = SpellList.get(position);
        int type = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new view is inflated only when there is none to reuse. Otherwise the holder comes from
        // the tag, and the framework hands back a view of the same type because of
        // getItemViewType.
        if (convertView == null) {
            if(type==ITEM_VIEW_TYPE_SEPARATOR){
                convertView = inflater.inflate(R.layout.header_group_name, null);
                holder = new ViewHolder();
                holder.lvl = (TextView)convertView.findViewById(R.id.header_group_name);
                holder.title = (TextView)convertView.findViewById(R.id.header_group_descripcion);
                holder.title.setVisibility(View.VISIBLE);
                holder.clase = (TextView)convertView.findViewById(R.id.header_group_clase);
                //si solamente hay una clase, no tiene sentido que mostremos a que clase pertenece el nivel
                if(ListasClasesSpellbook.size()>1) {
                    holder.clase.setVisibility(View.VISIBLE);
                }else
                {
                    holder.clase.setVisibility(View.GONE);
                }
                convertView.setTag(holder);
            }else {
                convertView = inflater.inflate(R.layout.row_all_spell, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.lvl = (TextView)convertView.findViewById(R.id.txtlvl);
               holder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.layout_bottom_row);
                // Slot rows never show the bottom section of row_all_spell.
                holder.rowLayout.setVisibility(View.GONE);
                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                holder.subclass = (TextView) convertView.findViewById(R.id.txtsubclass);

                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(type==ITEM_VIEW_TYPE_SEPARATOR){
            ViewHolder hold = (ViewHolder)convertView.getTag();
            hold.title.setText(sp.getName().toUpperCase());

            // Only the "level" sort fills lvl and clase; any other sort value leaves them as they
            // are.
            if(sort.equals("level")) {
                hold.lvl.setText(mLevelManager.obtenerDescripcionLevel(sp.getLevel(),false).toUpperCase());

                // Index i is used in both ListasClasesSpellbook and NombreClasesSpellbook, so the
                // two must be in the same order, and the name array must be at least as long as
                // the class list.
                for(int i=0;i<ListasClasesSpellbook.size();i++) {
                    if(ListasClasesSpellbook.get(i).getId()==sp.getIdClaseSpellbook()) {
                        // Drops the alpha prefix so HTML font color gets six hex digits, for
                        // example "#FF3366CC" becomes "#3366CC".
                        String colorTexto = ListasClasesSpellbook.get(i).getColor().replace("#FF","#");
                        String textoLvl="";
                        // Reads back the level text set just above, so it gets the uppercased
                        // level description.
                        String descripcionLevel = hold.lvl.getText().toString().toUpperCase();
                        if(chooseSlot){
                             textoLvl = NombreClasesSpellbook[i];
                        }else {
                             textoLvl = NombreClasesSpellbook[i];
                        }
                        textoLvl = getColoredSpanned(textoLvl, colorTexto);
                        descripcionLevel =getColoredSpanned(descripcionLevel, "#727272");
                        hold.lvl.setText(Html.fromHtml(descripcionLevel));


                        hold.clase.setText(Html.fromHtml(textoLvl));
                    }else
                    if(sp.getIdClaseSpellbook()==-1){
                        hold.clase.setText("Multiclass");

                    }
                }
            }
            convertView.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroundGeneral2));
        }else {
            holder = (ViewHolder) convertView.getTag();
            holder.title.setText(sp.getName());

            // Any school text containing "cantrip", in any case, shows "Cantrip". Otherwise the
            // first nine characters are shown, so the school text must be at least nine characters
            // long or substring throws.
            if (sp.getSchool().toLowerCase().contains("cantrip"))
                holder.lvl.setText("Cantrip");
            else
                holder.lvl.setText(sp.getSchool().substring(0, 9));

                holder.subclass.setVisibility(View.GONE);
            holder.imgView.setTag(position + "");
            // The listener captures sp and position from this bind. It removes the spell from
            // SpellList by object, not by index, and then calls SlotRemovido with both. ivFlip
            // keeps the tapped button.
            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivFlip = (ImageView) v;
                    SpellList.remove(sp);
                    ((ActivitySlots)context).SlotRemovido(sp,position);
                }
            });

            //agregamos un pading de 5dp
            int padding = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
            // Rounds 5 dp to pixels. For example, a density of 2.0 gives 5 * 2.0 + 0.5 = 10.5,
            // which casts to 10 px.
            holder.imgView.setPadding(padding,padding,padding,padding);

            // Tints the round_button background with the color of the spell's class, taken from
            // TraerColor.
            Drawable d = context.getResources().getDrawable(R.drawable.round_button);
            d.setColorFilter(new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC));
            holder.imgView.setBackgroundDrawable(d);

            holder.imgView.setImageResource(R.drawable.ic_rest_slot_white_48dp);

            convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

        }
        return convertView;
    }

    /**
     * Wraps text in an HTML font tag for Html.fromHtml. For example, ("WIZARD", "#3366CC") gives
     * "<font color=#3366CC>WIZARD</font>".
     */
    private String getColoredSpanned(String text, String color) {
        String input = "<font color=" + color + ">" + text + "</font>";
        return input;
    }

    /**
     * Caches view lookups per row. Headers use title, lvl and clase, while slot rows use title,
     * lvl, rowLayout, imgView and subclass.
     */
    static class ViewHolder {
        TextView title;
        TextView lvl;
        TextView clase;
        TextView subclass;
        ImageView imgView;
        RelativeLayout rowLayout;
    }


    /**
     * Parses the class color as hex after removing "#". It parses into a long because 8-digit
     * values above 0x7FFFFFFF overflow int parsing. The cast then keeps the low 32 bits as ARGB;
     * for example, "#FF3366CC" gives 0xFF3366CC, which is -13408564 as an int. When no class
     * matches, the fixed FFEDEDED value is used.
     */
    private int TraerColor(spell sp){
        long colorValue;
        spellbookClass sc = TraerSpellbookClass(sp.getIdClaseSpellbook());
        //si la spell no tiene ninguna clase, le vamos a poner el color predeterminado
        if(sc!=null) {
            colorValue = Long.parseLong(sc.getColor().replace("#", ""), 16);
        }else
            colorValue = Long.parseLong("FFEDEDED", 16);


        return (int)colorValue;

    }

    /**
     * Traemos la clase de la spell
     */
    private spellbookClass TraerSpellbookClass(int idClase){
        // A null class list, or an id with no match, returns null, which makes TraerColor use its
        // fallback. The first class with that id wins.
        if(ListasClasesSpellbook!=null) {
            for (spellbookClass a : ListasClasesSpellbook) {
                if (idClase == a.getId())
                    return a;
            }
        }

        return null;
    }

}
