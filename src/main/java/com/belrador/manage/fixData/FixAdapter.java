/*
 * Supplies ListView rows for spell-to-class relations by reading three lists in parallel: position
 * n of the spell-subclass list, the spell list and the class list describe one row. Rows whose
 * class type is "true" are drawn as group headers showing the class name. The other rows show the
 * spell name, the level at which it is gained, the class and a delete icon. Confirming the delete
 * dialog passes the row position to FrgTabFix_Spells.RemoverItem. Two view types let the list
 * recycle header rows and regular rows separately.
 */
package com.belrador.manage.fixData;

import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;

import com.belrador.db.clase;
import com.belrador.db.spell;
import com.belrador.db.spell_subclass;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class FixAdapter extends BaseAdapter {
    /**
     * The three lists are parallel: one index selects one row's relation, spell and class. Spell
     * and class entries may be null, and getView shows fallback texts for them.
     */
    public ArrayList<spell> ListaSpells= new ArrayList<spell>();
    public ArrayList<spell_subclass> ListaSpellSubclasses= new ArrayList<spell_subclass>();
    public ArrayList<clase> ListaClases= new ArrayList<clase>();
    String sort;
    Layout row;
    public ImageView ivFlip;
    public int checkedCount=0;
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    /**
     * Two view types: 0 for headers and 1 for regular rows, matching the values getItemViewType
     * returns.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_REGULAR + 1;
    boolean checked=true;
    LevelManager mLevelManager= new LevelManager();
    private Context context;

    FrgTabFix_Spells mFragmentParent;

    Animation animation1,animation2;

    public FixAdapter(Context mContext, FrgTabFix_Spells fragmentTab, ArrayList<spell_subclass> mList_spell_subclass, ArrayList<spell> mListaspell, ArrayList<clase> mListaClases) {
        ListaSpells=mListaspell;
        context = mContext;
        this.ListaSpellSubclasses=mList_spell_subclass;
        this.ListaClases=mListaClases;
        this.mFragmentParent=fragmentTab;
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
    }


    @Override
    public int getCount() {
        // The row count comes from the relation list alone, so the spell and class lists must be
        // at least this long or getView reads past their end.
        return ListaSpellSubclasses.size();
    }

    @Override
    public spell getItem(int position) {
        // No item object or id is exposed; rows are identified only by position, which is what the
        // delete callback passes on.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /*
    HOLDER
     */
    static class ViewHolder {
        /**
         * title is filled in both layouts; the other views are set only for regular rows.
         */
        TextView title;
        TextView lvl;
        TextView subclass;
        TextView clase;
        LinearLayout rowLayout;
        ImageView imgView;

    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isSeparator = false;
        clase mClase=null;
        // A null class falls through as a regular row. Otherwise the row is a header when
        // getType() equals "true" in any letter case, such as "TRUE" or "True".
        if (ListaClases.get(position) != null) {
            mClase=ListaClases.get(position);
            isSeparator = mClase.getType().toLowerCase().equals("true");

        }


        return (isSeparator ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_REGULAR);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;


        spell_subclass subclass=ListaSpellSubclasses.get(position);
        spell mSpell=ListaSpells.get(position);
        clase mClase=ListaClases.get(position);
        int rowType = getItemViewType(position);
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views are inflated only when nothing is recycled. Because two view types are reported, a
        // recycled view comes from the same type, so the holder's fields match the row kind.
        if (convertView == null) {
            switch (rowType) {
                case ITEM_VIEW_TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.header_group_name, null);
                    holder= new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.header_group_name);
                    convertView.setTag(holder);
                    break;
                case ITEM_VIEW_TYPE_REGULAR:
                    convertView = mInflater.inflate(R.layout.row_item_general, null);
                    holder = new ViewHolder();
                    holder.title = (TextView)convertView.findViewById(R.id.row_txtTitle);
                    holder.lvl = (TextView)convertView.findViewById(R.id.row_txtSubShort);
                    holder.rowLayout=(LinearLayout)convertView.findViewById(R.id.layout_bottom_row);
                    // The bottom part of the generic row layout is hidden for these rows.
                    holder.rowLayout.setVisibility(View.GONE);
                    holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                    holder.subclass=(TextView)convertView.findViewById(R.id.row_txtSubtitle);
                    convertView.setTag(holder);
                    break;
            }
        }

        // The holder is read back from the tag for both fresh and recycled views.
        holder = (ViewHolder) convertView.getTag();

        switch (rowType) {
            case ITEM_VIEW_TYPE_SEPARATOR:
                // The class is non-null here because getItemViewType returns the header type only
                // for a present class; "No class" is a fallback.
                holder.title.setText((mClase!=null)? mClase.getName().toUpperCase() : "No class");
                holder.title.setTextColor(context.getResources().getColor(R.color.text_color));
                convertView.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroundGeneral));
                break;
            case ITEM_VIEW_TYPE_REGULAR:
                holder.title.setText((mSpell!=null)? mSpell.getName() : "Deleted spell");
                // LevelManager builds the level text from the relation's level.
                holder.lvl.setText("Gain at "+mLevelManager.obtenerDescripcionLevel(subclass.getLevel(),false));
                holder.subclass.setText((mClase!=null)? mClase.getName().toUpperCase() : "No class");


                // The listener is set again on every bind, so a recycled icon deletes the row it
                // currently shows. position is final so the dialog callback can use it.
                holder.imgView.setTag(""+position);
                holder.imgView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ivFlip = (ImageView)v;

                        new AlertDialog.Builder(context,R.style.MyAlertDialogTheme)
                                .setMessage("Are you sure to delete the relation between this spell and this class?")
                                .setCancelable(true)
                                .setPositiveButton("YES", new android.content.DialogInterface.OnClickListener()
                                        {
                                            // Only YES acts, passing this row's position to the
                                            // parent fragment. NO and cancelling just close the
                                            // dialog.
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                //DELETE THE ITEM
                                                mFragmentParent.RemoverItem(position);
                                            }
                                        })
                                .setNegativeButton("NO", new android.content.DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {

                                            }
                                        })

                                .create()
                                .show();
                    }
                });

                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts 12 dp to pixels, rounding to nearest. At density 2.0, 12 × 2 + 0.5 =
                // 24.5, which truncates to 24; at density 1.5 the result is 18.
                int padding_in_px = (int) (12  * scale + 0.5f);
                holder.imgView.setPadding(padding_in_px,padding_in_px,padding_in_px,padding_in_px);
                // Padding, background and icon are reset on every bind, so recycled rows look the
                // same as fresh ones.
                holder.imgView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ripple_effect_button_white));
                holder.imgView.setImageResource(R.drawable.ic_delete_white_24dp);
                convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ripple_effect_button_white));

                break;
        }



        return convertView;
    }
}
