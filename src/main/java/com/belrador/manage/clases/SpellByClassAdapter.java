/*
 * Binds a list of spell objects to ListView rows. Entries flagged isSeparator render as group
 * headers, and all others render as spell rows with a round icon button. The Parent string picks
 * the per-screen behaviour: what the book column shows, whether the subclass line is hidden, how
 * the icon is coloured, and which host the icon click calls back by casting mParentFragment or
 * context. In "feature_spellbook" mode the icon toggles a selection through a two-half flip
 * animation. The state is held in each spell's icon field, in SpellSeleccionado and in
 * checkedCount, and is reported to FrgTabFeature. Class names and colours come from
 * ListasClasesSpellbook, which the owner assigns after construction.
 */
package com.belrador.manage.clases;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrador.db.book;
import com.belrador.db.spell;
import com.belrador.db.spellbookClass;
import com.belrador.manage.races.FrgTabRace_Feature_Detalle;
import com.belrador.spellbooks.NewSpellbook;
import com.belrador.spellbooks.TabsSpellbook.FrgTabFeature;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.util.ArrayList;

public class SpellByClassAdapter extends BaseAdapter {
    // declaring our ArrayList of items
    public ArrayList<spell> SpellList= new ArrayList<>();
    /**
     * Spells checked in feature_spellbook mode. The flip listener adds to it, RemoverItem takes
     * from it, and it is kept in step with checkedCount.
     */
    public ArrayList<spell> SpellSeleccionado= new ArrayList<>();
    /**
     * Passed to LevelManager.obtenerDescripcionLevel when building the level label; the owner sets
     * it directly.
     */
    public boolean tipoLevelCero;
    /**
     * This counter is not recomputed from SpellSeleccionado. It is only changed by plus or minus
     * one in the flip listener.
     */
    public int checkedCount = 0;
    /**
     * Stays null until the owner assigns it. Until then TraerSpellbookClass finds nothing, so rows
     * fall back to a hidden class name and a grey colour.
     */
    public ArrayList<spellbookClass> ListasClasesSpellbook;
    /**
     * Compared with equals throughout getView, so it must not be null.
     */
    private String Parent;
    private Context context;
    private Fragment mParentFragment;
    private ArrayList<book> listBook= new ArrayList<>();
    LevelManager mLevelManager = new LevelManager();
    /**
     * animation1 is the first half of the flip and animation2 the second. Both are shared by all
     * rows, and their listener is replaced on each icon click.
     */
    Animation animation1, animation2;
    /**
     * The last clicked icon view, which the flip listener draws into.
     */
    ImageView ivFlip;
    boolean checked= true;

    /**
     * BaseAdapter requires view types in the range 0 to getViewTypeCount() minus 1, so these two
     * constants must stay 0 and 1 below the count of 2.
     */
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    public SpellByClassAdapter(ArrayList<spell> spellList, Context context, Fragment parentFragment, String parent, ArrayList<book> listBook) {
        super();
        this.SpellList = spellList;
        this.context = context;
        this.mParentFragment = parentFragment;
        this.Parent = parent;

        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        this.listBook=listBook;
    }

    @Override
    public int getCount() {
        return SpellList.size();
    }

    @Override
    public spell getItem(int position) {
        // This returns no item, so getView reads rows straight from SpellList by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Choosing the type from isSeparator ensures a recycled view always has the layout and
        // holder of the same row kind.
        if (SpellList.get(position).isSeparator) {
            return ITEM_VIEW_TYPE_SEPARATOR;
        } else
            return ITEM_VIEW_TYPE_REGULAR;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, including separators, reports itself as enabled.
        return true;

    }

    /*private view holder class*/
    static class ViewHolder {
        TextView title;
        TextView lvl;
        TextView libro;
        TextView subclass;
        ImageView imgView;
        TextView txtSchool;
        LinearLayout rowLayout;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final spell currentSpell = SpellList.get(position);
        int rowType = getItemViewType(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layouts are inflated only for fresh views; a recycled convertView already has a holder
        // of the matching type in its tag.
        if (convertView == null) {

            switch (rowType) {
                case ITEM_VIEW_TYPE_SEPARATOR:
                    // In the header layout, lvl holds the group name and title holds the
                    // description line, which is blanked on each bind.
                    convertView = mInflater.inflate(R.layout.header_group_name,
                            null);
                    final ViewHolder holderSeparator = new ViewHolder();
                    holderSeparator.lvl = (TextView) convertView
                            .findViewById(R.id.header_group_name);
                    holderSeparator.title = (TextView) convertView
                            .findViewById(R.id.header_group_descripcion);
                    holderSeparator.title.setVisibility(View.VISIBLE);
                    convertView.setTag(holderSeparator);
                    break;

                case ITEM_VIEW_TYPE_REGULAR:
                    convertView = mInflater.inflate(R.layout.row_all_spell, null);
                    // here setting our holder class variables
                    final ViewHolder holder = new ViewHolder();

                    holder.title = (TextView) convertView.findViewById(R.id.text);
                    holder.lvl = (TextView) convertView.findViewById(R.id.txtlvl);
                    holder.libro = (TextView) convertView.findViewById(R.id.txtlibro);
                    holder.subclass = (TextView) convertView.findViewById(R.id.txtsubclass);
                    holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                    holder.txtSchool = (TextView) convertView.findViewById(R.id.row_spell_school);

                    convertView.setTag(holder);
                    break;
            }

        }

        // This binding step runs for new and recycled views alike.
        switch (rowType) {
            case ITEM_VIEW_TYPE_SEPARATOR:
                final ViewHolder holderSeparator = (ViewHolder) convertView
                        .getTag();

                holderSeparator.title.setText("");
                holderSeparator.lvl
                        .setText(currentSpell.getName() != null
                                ? currentSpell.getName()
                                : "");
                break;
            case ITEM_VIEW_TYPE_REGULAR:
                final ViewHolder holderReg = (ViewHolder) convertView.getTag();
                // here we set our row's contents
                holderReg.title.setText(currentSpell.getName() != null ? currentSpell.getName() : "");
                // A school text containing "cantrip" overrides the level label. In
                // clases_spellbook mode and the SPELLBOOK icon state, the same field is also
                // parsed as a hex colour further down.
                if(currentSpell.getSchool().toLowerCase().contains("cantrip")){
                    holderReg.lvl.setText("Cantrip");
                }else {
                    holderReg.lvl.setText(mLevelManager.obtenerDescripcionLevel(currentSpell.getLevel(),tipoLevelCero));
                }

                // In feature_spellbook mode, the book column shows the spell's class name tinted
                // with that class's colour, and is hidden when no class matches.
                if(Parent.equals("feature_spellbook")){
                    holderReg.libro.setTextColor(TraerColor(currentSpell));
                    spellbookClass clase=TraerSpellbookClass(currentSpell.getIdClaseSpellbook());
                    if(clase!=null){
                        holderReg.libro.setVisibility(View.VISIBLE);
                        holderReg.libro.setText(clase.getName());
                    }else{
                        holderReg.libro.setVisibility(View.GONE);
                    }

                }else {

                    // The column shows the name of the last book whose abbreviation occurs,
                    // case-insensitively, in the spell's book text. For example, with
                    // abbreviations "ab" then "cd" and book text "AB/CD", both match and the "cd"
                    // book's name wins.
                    if (listBook != null) {
                        holderReg.libro.setText("");
                        for (int i = 0; i < listBook.size(); i++) {
                            if (currentSpell.getBook().toLowerCase().contains(listBook.get(i).getAbreviatura().toLowerCase())) {
                                holderReg.libro.setText(listBook.get(i).getName());
                            }
                        }
                    } else if(Parent.equals("clases_spellbook")){
                        holderReg.libro.setVisibility(View.VISIBLE);
                        holderReg.libro.setText(currentSpell.getDesc_subclase());
                    }else{
                        holderReg.libro.setVisibility(View.GONE);
                    }
                }


                if(Parent.equals("spell")){
                    holderReg.subclass.setVisibility(View.GONE);
                }else{
                    holderReg.subclass.setText(currentSpell.getDescription() != null ? currentSpell.getDescription() : "");
                }

                // The position is stored as a string tag. The feature_spellbook branch parses it
                // back to find the spell, while the other branches use the captured position.
                holderReg.imgView.setTag("" + position);
                // The click is dispatched by Parent, and each branch casts its host to the type
                // that Parent implies. A mismatched host throws ClassCastException.
                holderReg.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ivFlip = (ImageView) v;
                        if (Parent.equals("spell")) {
                            ((FrgTabClass_BonusSpell_Detalle) mParentFragment).SpellRemovido(position);
                        } else if (Parent.equals("feature")) {
                            ((FrgTabClass_Feature_Detalle) mParentFragment).FeatureRemovido(position);
                        } else if (Parent.equals("feature_race")) {
                            ((FrgTabRace_Feature_Detalle) mParentFragment).FeatureRemovido(position);
                        } else if (Parent.equals("clases_spellbook")) {
                            // For clases_spellbook, removal only happens while the NewSpellbook
                            // activity has activarElementos set.
                            if (((NewSpellbook) context).activarElementos) {
                                ((NewSpellbook) context).ClaseRemovida(position);
                            }
                        } else if (Parent.equals("feature_spellbook")) {
                            ivFlip = (ImageView) v;
                            ivFlip.clearAnimation();
                            ivFlip.setAnimation(animation1);
                            ivFlip.startAnimation(animation1);

                            // This binds the shared animation listener to the clicked row's spell,
                            // which is looked up through the tag.
                            setAnimListners(SpellList.get(Integer.parseInt(v.getTag().toString())));
                        }
                    }
                });
                int paddingDp = 10;
                float density = context.getResources().getDisplayMetrics().density;
                // Converts dp to px with rounding; for example, at density 2.0, 10 times 2.0 plus
                // 0.5 is 20.5, which truncates to 20 px.
                int paddingPixel = (int)(paddingDp * density + 0.5f);

                if (Parent.equals("clases_spellbook")) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);
                    // The school field is expected to hold an ARGB colour. For example,
                    // "#FF336699" becomes "FF336699", which parses as the long 4281558681 and
                    // casts to an int with alpha FF. Long.parseLong is used because
                    // Integer.parseInt rejects values of 80000000 hex and above.
                    drawable.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong(currentSpell.getSchool().replace("#", ""), 16), PorterDuff.Mode.SRC));
                    holderReg.imgView.setBackgroundDrawable(drawable);
                    holderReg.imgView.setImageResource(R.drawable.ic_clear_white_48dp);
                } else if(Parent.equals("feature_spellbook")){
                    // The icon state picks the look: CHECKED gets a grey circle with a check,
                    // SPELLBOOK gets a star on the spell's colour, and anything else gets an empty
                    // bordered circle.
                    if(currentSpell.getIcon().equals("CHECKED")){
                        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);
                        drawable.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong("FF585858", 16), PorterDuff.Mode.SRC));
                        holderReg.imgView.setBackgroundDrawable(drawable);
                        holderReg.imgView.setImageResource(R.drawable.ic_check_white_24dp);
                    }else if(currentSpell.getIcon().equals("SPELLBOOK")){
                        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);
                        drawable.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong(currentSpell.getSchool().replace("#", ""), 16), PorterDuff.Mode.SRC));
                        holderReg.imgView.setBackgroundDrawable(drawable);
                        holderReg.imgView.setImageResource(R.drawable.ic_star_feature_white_48dp);
                    }else {
                        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button_border);
                        holderReg.imgView.setBackgroundDrawable(drawable);
                        holderReg.imgView.setImageResource(0);
                    }
                } else{
                    Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);
                    holderReg.imgView.setBackgroundDrawable(drawable);
                    holderReg.imgView.setImageResource(R.drawable.ic_clear_white_48dp);
                }
                holderReg.imgView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

                // Only CHECKED rows get the selected background colour. A null icon falls back to
                // the normal selector.
                if (currentSpell.getIcon() != null) {
                    if (!currentSpell.getIcon().equals("CHECKED")) {
                        convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
                    } else {
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
                    }
                } else {
                    convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
                }
                break;
        }

        return convertView;

    }

    /**
     * One listener serves both animations and tells them apart by identity, so only animation1
     * changes any state.
     */
    private void setAnimListners(final spell sp) {
        // Shared by both halves of the flip: the first half swaps the icon, the second refreshes the list
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (animation == animation1) {
                    // CHECKED turns into SPELLBOOK when getFavorite() is 1 and into GENERAL
                    // otherwise; the spell then leaves the selection and the count drops by one.
                    // Any other state becomes CHECKED and is added. For example, checking two
                    // spells and then unchecking one leaves a count of 1.
                    if (sp.getIcon().equals("CHECKED")) {
                        if (sp.getFavorite() == 1) {
                            Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);
                            drawable.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong(sp.getSchool().replace("#", ""), 16), PorterDuff.Mode.SRC));
                            ivFlip.setImageDrawable(drawable);
                            sp.setIcon("SPELLBOOK");
                        } else {
                            Drawable drawable = context.getResources().getDrawable(R.drawable.round_button_border);
                            drawable.setColorFilter(new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC));
                            ivFlip.setImageDrawable(drawable);
                            ivFlip.setImageResource(0);
                            sp.setIcon("GENERAL");
                        }

                        RemoverItem(sp);
                        checkedCount=checkedCount-1;
                    } else {
                        Drawable drawable = context.getResources().getDrawable(R.drawable.round_button);
                        drawable.setColorFilter(new PorterDuffColorFilter((int) Long.parseLong(sp.getSchool().replace("#", ""), 16), PorterDuff.Mode.SRC));
                        ivFlip.setImageDrawable(drawable);
                        ivFlip.setImageResource(R.drawable.ic_done_black_24dp);
                        sp.setIcon("CHECKED");
                        SpellSeleccionado.add(sp);
                        checkedCount=checkedCount+1;
                    }

                    // Starts the second half, then reports the new count and list to the host. In
                    // this mode mParentFragment must be a FrgTabFeature.
                    ivFlip.clearAnimation();
                    ivFlip.setAnimation(animation2);
                    ivFlip.startAnimation(animation2);
                    ((FrgTabFeature) mParentFragment).CambiarActionBar(checkedCount,SpellSeleccionado);

                } else {
                    // When the second half starts, the whole list is redrawn, so getView repaints
                    // the icon and background from the new icon state.
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        };

        animation1.setAnimationListener(listener);
        animation2.setAnimationListener(listener);
    }


    /**
     * Matches on both the spell id and the class id, so the same spell selected under two classes
     * is removed separately. Only the first match is removed, and no match leaves the list
     * unchanged.
     */
    private void RemoverItem(spell spellViejo){
        int pos=-1;
        for(int i=0;i<SpellSeleccionado.size();i++){
            if(SpellSeleccionado.get(i).getId()==spellViejo.getId() && SpellSeleccionado.get(i).getIdClaseSpellbook()==spellViejo.getIdClaseSpellbook()){
                pos=i;
                break;
            }
        }
        if(pos!=-1){
            SpellSeleccionado.remove(pos);
        }

    }

    /**
     * Returns the class colour parsed from hex, or a fixed light grey when no class matches the
     * spell's class id.
     */
    private int TraerColor(spell sp){
        int color;
        spellbookClass clase=TraerSpellbookClass(sp.getIdClaseSpellbook());
        if(clase!=null) {
            color=(int) Long.parseLong(clase.getColor().replace("#",""),16);
        }else{
            color=(int) Long.parseLong("FFEDEDED",16);
        }

        return color;
    }

    /**
     * A linear search by id that returns null when the class list is unset or has no entry with
     * that id.
     */
    private spellbookClass TraerSpellbookClass(int idClase) {
        if(ListasClasesSpellbook!=null){
            for(spellbookClass clase : ListasClasesSpellbook){
                if(idClase==clase.getId())
                    return  clase;
            }
        }
        return null;
    }
}
