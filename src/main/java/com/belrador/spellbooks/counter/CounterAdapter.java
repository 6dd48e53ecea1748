/*
 * Binds counters to list rows. Each row shows the counter's name in upper case, its used/total
 * value, and the name of its class in that class's color as an HTML font tag. getItemViewType
 * always returns 0, so every row uses the header_group_counter layout and a ViewHolder stored in
 * the row's tag. ListasClasesSpellbook and NombreClasesSpellbook must be set before the list is
 * drawn. getItem returns null, so callers index their own list by position.
 */
package com.belrador.spellbooks.counter;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.db.counter_detalle;
import com.belrador.db.spell;
import com.belrador.db.spellbookClass;
import com.spellsdd5.R;

import java.util.ArrayList;

public class CounterAdapter extends BaseAdapter {
    /**
     * The constructor assigns the caller's list reference, so this is the same list object the
     * caller passed in.
     */
    public ArrayList<counter_detalle> mListaCounter = new ArrayList<counter_detalle>();
    public ArrayList<spellbookClass> ListasClasesSpellbook;
    public String[] NombreClasesSpellbook;
    Layout row;
    private Context context;
    Animation animation1;
    Animation animation2;
    String sort;
    public String filterBySchool = "";
    public int checkedCount;
    public int filterByLevel;

    public ImageView ivFlip;
    boolean checked = true;

    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    /**
     * Reports two view types, though getItemViewType only ever returns 0.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_REGULAR + 1;

    public CounterAdapter(Context context, ArrayList<counter_detalle> listaSpells) {
        this.mListaCounter = listaSpells;


        this.context = context;
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);

    }


    @Override
    public int getCount() {
        return mListaCounter.size();
    }

    @Override
    public counter_detalle getItem(int i) {
        // Always returns null and getItemId always returns 0, so item lookups must go through the
        // caller's own list.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final counter_detalle itemSelected = mListaCounter.get(position);

        int type = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated only when there is no recycled view. Recycled rows reuse the holder in
        // their tag, so every field is reset on each bind.
        if (convertView == null && type == 0) {
            convertView = inflater.inflate(R.layout.header_group_counter, null);
            ViewHolder holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.headerCounter_txtGroupName);
            holder.txtUsed = (TextView) convertView.findViewById(R.id.headerCounter_txtDescripcion);
            holder.txtUsed.setVisibility(View.VISIBLE);
            holder.clase = (TextView) convertView.findViewById(R.id.headerCounter_txtClase);
            holder.imgView = (ImageView) convertView.findViewById(R.id.headerCounter_btnMore);
            convertView.setTag(holder);
        }

        if (type == 0) {
            ViewHolder h = (ViewHolder) convertView.getTag();
            h.txtName.setText((itemSelected.getName() != null) ? itemSelected.getName().toUpperCase() : "No name");
            h.txtUsed.setText("COUNTER USED "+itemSelected.getUsed()+"/"+itemSelected.getTotal());

            // NombreClasesSpellbook[i] must line up with ListasClasesSpellbook index i. A counter
            // whose class id matches no entry, such as -1 for "All", gets an empty class label.
            h.clase.setText("");
            for (int i=0;i<ListasClasesSpellbook.size();i++)
            {
                if (ListasClasesSpellbook.get(i).getId()==itemSelected.getIdSpellbookClass())
                {
                    // replace("#FF", "#") drops a leading FF alpha pair, so "#FF3366CC" becomes
                    // "#3366CC" for the font tag. A color without that pair is passed through
                    // unchanged. If several classes match the id, the last one sets the label.
                    String s = getColoredSpanned(NombreClasesSpellbook[i], ListasClasesSpellbook.get(i).getColor().replace("#FF","#"));
                    h.clase.setText(Html.fromHtml(s));
                }
            }

            h.imgView.setImageResource(R.drawable.ic_add_circle_black_36dp);
        }
        return convertView;
    }

    private String getColoredSpanned(String text, String color) {
        String input = "<font color=" + color + ">" + text + "</font>";
        return input;
    }

    static class ViewHolder {
        TextView txtName;
        LinearLayout rowLayout;
        TextView subclass;
        TextView txtUsed;
        TextView clase;
        ImageView imgView;
    }

    private int TraerColor(spell mSpell) {
        // Parses the color as hexadecimal into a long and then casts it to int, because
        // Integer.parseInt would overflow on values of 0x80000000 and above. "FF3366CC" becomes
        // 4281558732, and the cast gives the ARGB int -13408564. When no class matches, the fixed
        // literal below is used instead.
        long Color;

        spellbookClass classSpellbook = TraerSpellbookClass(mSpell.getIdClaseSpellbook());
        if (classSpellbook != null) {
            Color = Long.parseLong(classSpellbook.getColor().replace("#", ""), 16);
        } else {
            Color = Long.parseLong("FFEDEDED", 16);
        }
        return (int) Color;
    }

    private spellbookClass TraerSpellbookClass(int id) {
        // Returns the first class whose id equals the argument. Returns null when the class list
        // is unset or nothing matches.
        spellbookClass spellbookClase = null;
        if (ListasClasesSpellbook != null) {
            for (spellbookClass spellbookClass : ListasClasesSpellbook) {
                if (id == spellbookClass.getId()) {
                    spellbookClase = spellbookClass;
                    break;
                }
            }
        }
        return spellbookClase;
    }
}
