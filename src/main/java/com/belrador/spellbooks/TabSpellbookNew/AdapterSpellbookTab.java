/*
 * Binds a list of spell rows, some of them header rows, to a list view and lets the user tick
 * spells by tapping each row's round icon. getView chooses one of two layouts from the spell's
 * isSeparator flag and fills a regular row with level or school text, book name, component and
 * casting markers, and a class label and color looked up in ListasClasesSpellbook. A tap starts a
 * two-part flip animation whose shared listener toggles the spell's icon state, updates
 * SpellSeleccionado and checkedCount, and passes them to the fragment that matches tipoLista.
 * ItemFilter builds SpellFiltrado from SpellList by name search, level and school, and
 * publishResults swaps in the new list. Each tap also sets a flag in shared preferences.
 */
package com.belrador.spellbooks.TabSpellbookNew;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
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

/**
 * SpellList is the full source and SpellFiltrado is the list rows are drawn from. Both start as
 * the same list object, and only the filter replaces SpellFiltrado, so edits to spells made
 * through either list are seen by both.
 */
public class AdapterSpellbookTab extends BaseAdapter implements Filterable {
    /**
     * The caller's selection list is kept as the shared selection, so checkedCount starts at its
     * size. The two halves of the flip are loaded once and reused for every tap, and scale is the
     * display density used to turn dp into pixels.
     */
    public AdapterSpellbookTab(ArrayList<spell> spellList, Context context, int codigoSpellList, String tipoLista, boolean search, int filtroPorLevel, String filtroPorColegio, int levelPC, int subclase, String sort, ArrayList<spell> spells_seleccionados, SpellbookTabPrepared mFragmentTabPrepared, SpellbookTabSpellbook mFragmentTabSpellbook, SpellbookTabAllSpells mFragmentTabAllSpells, ArrayList<book> listBook) {
        SpellList = spellList;
        SpellFiltrado = spellList;
        this.context = context;
        this.codigoSpellList = codigoSpellList;
        this.tipoLista = tipoLista;
        this.search = search;
        this.filterByLevel = filtroPorLevel;
        this.filterBySchool = filtroPorColegio;
        this.levelPC = levelPC;
        this.subclase = subclase;
        this.sort = sort;
        this.listBook = listBook;
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        db = new DBHelper(this.context);
        this.mFragmentTabPrepared = mFragmentTabPrepared;
        this.mFragmentTabSpellbook = mFragmentTabSpellbook;
        this.mFragmentTabAllSpells = mFragmentTabAllSpells;
        SpellSeleccionado = spells_seleccionados;
        checkedCount = SpellSeleccionado.size();
        scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * When true, the filter matches by name against the constraint text; when false, it ignores
     * the text and picks rows by level and school.
     */
    public Boolean search;
    private Context context;
    /**
     * Zero turns the level filter off. Any other value keeps spells of that level, and in the
     * second filter pass and the no-constraint path it also keeps rows whose level is 0.
     */
    public int filterByLevel;
    /**
     * The literal "All Schools" turns the school filter off; any other value is matched
     * case-insensitively as a substring of the spell's school.
     */
    public String filterBySchool = "";
    /**
     * Separator rows use type 0 and regular rows type 1. getViewTypeCount reports 2, so the list
     * hands back recycled views only to rows of the same type.
     */
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;
    public ArrayList<spell> SpellList = new ArrayList<>();
    public ArrayList<spell> SpellFiltrado = new ArrayList<>();
    /**
     * Spells the user has ticked. This is the list object passed in by the owning fragment, and it
     * is handed back to that fragment on each toggle.
     */
    public ArrayList<spell> SpellSeleccionado = new ArrayList<>();
    /**
     * Assigned from outside this adapter. While it is null, class lookups return null, rows get
     * the default color, and the class label is left empty.
     */
    public ArrayList<spellbookClass> ListasClasesSpellbook;
    ArrayList<book> listBook;
    /**
     * Preference file in which ListaModificada sets LISTA_MODIFICADA.
     */
    public static final String PREFS_NAME = "MyPrefsOrder";
    /**
     * The icon most recently tapped. The animation listener reads this field when a flip starts,
     * so it acts on the last icon clicked.
     */
    ImageView ivFlip;
    /**
     * Id of the spell list whose stored entries decide whether an unticked spell goes back to the
     * SPELLBOOK state or to GENERAL.
     */
    int codigoSpellList;
    /**
     * Compared with TabPrepared, TabSpellbook and TabAllSpells to pick the class label style and
     * the fragment that receives selection changes.
     */
    String tipoLista;
    int clase;
    int posicion_clic;
    int levelPC;
    int subclase;
    /**
     * Ids read by spellSubclase; the list must be assigned before that method runs.
     */
    ArrayList<Integer> codigosSpellSubclase;
    LinearLayout row_spell;
    /**
     * Moves by one on each toggle and is sent to the fragment together with SpellSeleccionado.
     */
    int checkedCount = 0;
    LevelManager mLevelManager = new LevelManager();
    DBHelper db;
    String sort;
    /**
     * animation1 is the first half of the flip and animation2 the second. One listener serves both
     * and tells them apart by reference.
     */
    Animation animation1;
    Animation animation2;
    SpellbookTabPrepared mFragmentTabPrepared;
    SpellbookTabSpellbook mFragmentTabSpellbook;
    SpellbookTabAllSpells mFragmentTabAllSpells;
    float scale;

    /**
     * Caches a regular row's child views so findViewById runs once per inflated row. Header rows
     * get no holder and look up their two text views on each bind.
     */
    static class ViewHolder {
        TextView title;
        TextView txtDescription;
        TextView txtSchool;
        TextView txtVerbal;
        TextView txtSomatic;
        TextView txtMaterial;
        TextView txtRitual;
        TextView txtCasting;
        TextView txtConcentration;
        TextView txtBonus;
        TextView txtBonus2;
        TextView subclass;
        TextView txtPrepared;
        LinearLayout rowLayout;
        ImageView imgView;
        TextView lvl;
        TextView libro;
        TextView cantidadPrerared;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (SpellFiltrado == null) {
            return 0;
        }
        return SpellFiltrado.size();
    }

    @Override
    public spell getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked; all other rows can.
        return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or an out-of-range position raises an exception here, and the row is then
        // treated as a regular row.
        boolean sec = false;
        try {
            sec = SpellFiltrado.get(position).isSeparator;

        } catch (Exception e) {

        }
        return sec ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_REGULAR;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            // Any exception during binding is caught at the end, and the view is returned filled
            // as far as the binding got.
            final spell mBuffer = SpellFiltrado.get(position);

            int viewType = getItemViewType(position);

            ViewHolder holder = null;
            LayoutInflater li = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view is reused as it is. Because getItemViewType separates the two types,
            // a recycled view passed in already has the layout that matches viewType.
            if (view == null) {
                if (viewType == ITEM_VIEW_TYPE_SEPARATOR) {
                    view = li.inflate(R.layout.header_group_name, null);
                } else {
                    view = li.inflate(R.layout.row_all_spell, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) view.findViewById(R.id.text);
                    holder.lvl = (TextView) view.findViewById(R.id.txtlvl);
                    holder.libro = (TextView) view.findViewById(R.id.txtlibro);
                    holder.imgView = (ImageView) view.findViewById(R.id.imgView);
                    holder.subclass = (TextView) view.findViewById(R.id.txtsubclass);
                    holder.txtPrepared = (TextView) view.findViewById(R.id.txtPrepared);
                    holder.txtBonus = (TextView) view.findViewById(R.id.txtBonus);
                    holder.txtVerbal = (TextView) view.findViewById(R.id.row_spell_verbal);
                    holder.txtSomatic = (TextView) view.findViewById(R.id.row_spell_somatic);
                    holder.txtMaterial = (TextView) view.findViewById(R.id.row_spell_material);
                    holder.txtRitual = (TextView) view.findViewById(R.id.row_spell_ritual);
                    holder.txtBonus2 = (TextView) view.findViewById(R.id.row_spell_bonus);
                    holder.txtConcentration = (TextView) view.findViewById(R.id.row_spell_concentration);
                    holder.txtSchool = (TextView) view.findViewById(R.id.row_spell_school);
                    holder.txtCasting = (TextView) view.findViewById(R.id.row_spell_casting);
                    view.setTag(holder);
                }
            }

            if (viewType == ITEM_VIEW_TYPE_SEPARATOR) {
                TextView text = (TextView) view.findViewById(R.id.header_group_name);
                TextView textDescripcion = (TextView) view.findViewById(R.id.header_group_descripcion);
                // In level order the title is the level description and the second line shows the
                // header's name, which is cleared for level -1. In any other order only the
                // header's name is shown, for example the single letter made by AgregarCabecera.
                if (sort.equals("level")) {
                    text.setText(mLevelManager.obtenerDescripcionLevel(mBuffer.getLevel(),false).toUpperCase());
                    textDescripcion.setVisibility(View.VISIBLE);
                    if (mBuffer.getLevel() != -1) textDescripcion.setText(Html.fromHtml(mBuffer.getName().toUpperCase()));
                    else textDescripcion.setText("");
                } else {
                    text.setText(mBuffer.getName());
                }
            } else {
                holder = (ViewHolder) view.getTag();
                holder.title.setText(mBuffer.getName());
                String escuela = "";
                // A school with a space is read as a level part followed by the school. For
                // example "3rd-level evocation" is cut at the last space to "3rd-level" and shown
                // as "3rd level", while any text containing cantrip shows "Cantrip". A school with
                // no space falls back to the short level description.
                if (mBuffer.getSchool().contains(" ")) {

                    if (mBuffer.getSchool().toLowerCase().contains("cantrip")) {
                        escuela = "Cantrip";
                    } else {
                        escuela = mBuffer.getSchool().substring(0, mBuffer.getSchool().lastIndexOf(" ")).replace("-", " ");
                    }
                } else {
                    escuela = mLevelManager.obtenerDescripcionLevelCorto(mBuffer.getLevel());
                }
                holder.lvl.setText(escuela);
                holder.libro.setVisibility(View.VISIBLE);
                holder.libro.setText("");

                // Every book whose abbreviation or full name appears in the spell's book text sets
                // the label, so the last match in listBook wins. In portrait, a name longer than
                // 20 characters is cut to its first 18 characters plus "...".
                for (int j = 0; j < listBook.size(); j++) {
                    if (mBuffer.getBook().toLowerCase().contains(listBook.get(j).getAbreviatura().toLowerCase()) || mBuffer.getBook().toLowerCase().contains(listBook.get(j).getName().toLowerCase())) {
                        if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && listBook.get(j).getName().length() > 20) {
                            holder.libro.setText(listBook.get(j).getName().substring(0, 18) + "...");
                        } else {
                            holder.libro.setText(listBook.get(j).getName());
                        }
                    }
                }

                // Every marker is hidden first because the view may be recycled from another
                // spell. Only the flags of this spell turn markers back on.
                holder.txtVerbal.setVisibility(View.GONE);
                holder.txtSomatic.setVisibility(View.GONE);
                holder.txtMaterial.setVisibility(View.GONE);
                holder.txtRitual.setVisibility(View.GONE);
                holder.txtConcentration.setVisibility(View.GONE);
                if (mBuffer.isRitual())
                    holder.txtRitual.setVisibility(View.VISIBLE);
                else
                    holder.txtRitual.setVisibility(View.GONE);

                if (mBuffer.isConcentration())
                    holder.txtConcentration.setVisibility(View.VISIBLE);
                else
                    holder.txtConcentration.setVisibility(View.GONE);

                holder.txtVerbal.setVisibility(View.GONE);
                holder.txtSomatic.setVisibility(View.GONE);
                holder.txtMaterial.setVisibility(View.GONE);
                // The material note is cut and case and spaces are normalised first, so "V, S, M (a
                // feather)" becomes "V,S,M" before matching.
                ArrayList<String> componentes = ObtenerListaComponentes(mBuffer.getComponents().split("\\(")[0].toUpperCase().replace(" ", ""));
                for (String letra : componentes) {
                    if (letra.equals("V")) {
                        holder.txtVerbal.setVisibility(View.VISIBLE);
                    }
                    if (letra.equals("S")) {
                        holder.txtSomatic.setVisibility(View.VISIBLE);
                    }
                    if (letra.equals("M")) {
                        holder.txtMaterial.setVisibility(View.VISIBLE);
                    }
                }

                //tiempo de casteo
                if (mBuffer.getCasting_time() == null || mBuffer.getCasting_time().isEmpty()) {
                    holder.txtCasting.setVisibility(View.GONE);
                } else {
                    // Only the text before the first comma is shown, so "1 reaction, which you
                    // take" is shown as "1 reaction".
                    String cast = mBuffer.getCasting_time().contains(",") ? mBuffer.getCasting_time().substring(0, mBuffer.getCasting_time().indexOf(",")) : mBuffer.getCasting_time();
                    holder.txtCasting.setText(cast);
                    holder.txtCasting.setVisibility(View.VISIBLE);
                }

                String school;
                // For a cantrip the school is the text before the last space, so "evocation
                // cantrip" gives "evocation". For any other spell it is the last word, so
                // "3rd-level evocation" also gives "evocation". The first letter is then
                // upper-cased.
                if (mBuffer.getSchool().toLowerCase().contains("cantrip")) {
                    school = mBuffer.getSchool().substring(0, mBuffer.getSchool().lastIndexOf(" "));//EVOCATION
                } else {
                    school = mBuffer.getSchool().substring(mBuffer.getSchool().lastIndexOf(" ") + 1);//EVOCATION
                }

                school = school.substring(0, 1).toUpperCase() + school.substring(1);
                holder.txtSchool.setText(school);
                holder.txtSchool.setVisibility(View.VISIBLE);

                // The prepared and spellbook tabs show the owning class name in that class's
                // color, plus the bonus marker. Any other tab lists the spell's classes, with
                // commas turned into slashes.
                if (tipoLista.equals("TabPrepared") || tipoLista.equals("TabSpellbook")) {
                    holder.subclass.setTextColor(TraerColor(mBuffer));
                    spellbookClass mSpellbookClass = TraerSpellbookClass(mBuffer.getIdClaseSpellbook());
                    if (mSpellbookClass != null) {
                        holder.subclass.setText(mSpellbookClass.getName());
                    } else
                        holder.subclass.setText("");

                    holder.txtBonus2.setVisibility(View.GONE);
                    if (mBuffer.isBonus()) {
                        holder.txtBonus2.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.subclass.setText(mBuffer.getClases().replace(",", "/"));
                }

                // The position is stored as a string tag so the click handler can find the spell
                // in SpellFiltrado when the tap happens.
                holder.imgView.setTag(position + "");
                holder.imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first half of the flip starts here. The icon state changes in
                        // the listener's start callback, which setAnimListners attaches right
                        // after this call, before the animation runs on a later frame.
                        ivFlip = (ImageView) v;
                        ivFlip.clearAnimation();
                        ivFlip.setAnimation(animation1);
                        ivFlip.startAnimation(animation1);
                        posicion_clic = position;
                        setAnimListners(SpellFiltrado.get(Integer.parseInt(v.getTag().toString())));
                        // Records in preferences that the list was touched, on each tap, whether
                        // or not anything is ticked in the end.
                        ListaModificada();
                    }
                });

                // The icon string picks one of four looks. CHECKED is a tinted circle with a tick.
                // SPELLBOOK is a circle in the class color with the spellbook mark, plus the
                // prepared dot when the prepared value is non-zero. PREPARED is the same with the
                // dot always shown, and any other value is an empty bordered circle.
                if (SpellFiltrado.get(position).getIcon().equals("CHECKED")) {
                    // Amount of pixels for 10dp with scale included
                    int dp10 = (int) (10 * scale + 0.5f);
                    Drawable myIcon = context.getResources().getDrawable(R.drawable.round_button);
                    ColorFilter filter = new PorterDuffColorFilter(Color.parseColor("#585858"), PorterDuff.Mode.SRC);
                    myIcon.setColorFilter(filter);
                    holder.imgView.setBackgroundDrawable(myIcon);
                    holder.imgView.setImageResource(R.drawable.ic_done_white_48dp);
                    holder.imgView.setPadding(dp10, dp10, dp10, dp10);
                    SpellFiltrado.get(position).setIcon("CHECKED");
                }
                else if (SpellFiltrado.get(position).getIcon().equals("SPELLBOOK")) {
                    // Amount of pixels for 5dp with scale included
                    int dp5 = (int) (5 * scale + 0.5f);
                    Drawable myIcon = context.getResources().getDrawable(R.drawable.round_button);
                    ColorFilter filter = new PorterDuffColorFilter(TraerColor(mBuffer), PorterDuff.Mode.SRC);
                    myIcon.setColorFilter(filter);
                    holder.imgView.setBackgroundDrawable(myIcon);
                    holder.imgView.setImageResource(R.drawable.ic_in_spellbook_white_48dp);

                    // The dot is drawn by customView in the class color with a white border.
                    if (mBuffer.getPrepared() != 0) {
                        customView(holder.txtPrepared, TraerColor(mBuffer), ContextCompat.getColor(context, R.color.white), scale);
                        holder.txtPrepared.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtPrepared.setVisibility(View.GONE);
                    }
                    holder.imgView.setPadding(dp5, dp5, dp5, dp5);
                }
                else if (SpellFiltrado.get(position).getIcon().equals("PREPARED")) {
                    // Unlike the SPELLBOOK case, the prepared dot is shown without checking the
                    // prepared value, and the icon padding is left as the recycled view had it.
                    Drawable myIcon = context.getResources().getDrawable(R.drawable.round_button);
                    ColorFilter filter = new PorterDuffColorFilter(TraerColor(mBuffer), PorterDuff.Mode.SRC);
                    myIcon.setColorFilter(filter);
                    holder.imgView.setBackgroundDrawable(myIcon);
                    holder.imgView.setImageResource(R.drawable.ic_in_spellbook_white_48dp);
                    customView(holder.txtPrepared, TraerColor(mBuffer), ContextCompat.getColor(context, R.color.white), scale);
                    holder.txtPrepared.setVisibility(View.VISIBLE);
                } else {
                    Drawable myIcon = context.getResources().getDrawable(R.drawable.round_button_border);
                    holder.imgView.setBackgroundDrawable(myIcon);
                    holder.imgView.setImageResource(0);
                }

                // Ticked rows get the fixed selected color; all others get the selector drawable,
                // so the recycled background is always reset.
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
                if (!SpellFiltrado.get(position).getIcon().equals("CHECKED"))
                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_selector));
                else
                    view.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
            }
        } catch (Exception e) {

        }
        return view;
    }

    /**
     * Paints the view as a 15dp circle filled with color and with a 1dp border. Adding 0.5 before
     * the cast rounds to the nearest pixel, so at density 2.0 the circle is 30 px and the border 2
     * px.
     */
    public static void customView(View view, int color, int borderColor, float scale) {
        int pixel = (int) (15 * scale + 0.5f);//converting dp in pixels
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setSize(pixel, pixel);
        gd.setColor(color);
        gd.setStroke((int) (1 * scale + 0.5f), borderColor);// Set border with specific color and weight
        view.setBackgroundDrawable(gd);//setting the drawable for your view
    }

    /**
     * Tests the longest pattern first and stops at the first branch that matches. "V,S,M" yields
     * all three letters, "S,M" fails the earlier tests and yields S and M, and a string with none
     * of V, S or M yields an empty list.
     */
    private ArrayList<String> ObtenerListaComponentes(String componentes)
    {
        ArrayList<String> lista = new ArrayList();

        if(componentes.contains("V,S,M"))
        {
            lista.add("V");
            lista.add("S");
            lista.add("M");
        }
        else if(componentes.contains("V,S"))
        {
            lista.add("V");
            lista.add("S");
        }
        else if(componentes.contains("V,M"))
        {
            lista.add("V");
            lista.add("M");
        }
        else if(componentes.contains("S,M"))
        {
            lista.add("S");
            lista.add("M");
        }
        else if(componentes.contains("V"))
        {
            lista.add("V");
        }
        else if(componentes.contains("S"))
        {
            lista.add("S");
        }
        else if(componentes.contains("M"))
        {
            lista.add("M");
        }

        return lista;
    }

    /**
     * The class color is parsed as hex after the "#" is dropped. The cast keeps the low 32 bits,
     * so an eight-digit value such as FF26a69a becomes an ARGB int with alpha FF, while shorter
     * values leave the high byte zero.
     */
    private int TraerColor(spell buffer) {
        spellbookClass mSpellbookClass = TraerSpellbookClass(buffer.getIdClaseSpellbook());
        int color = (int) Long.parseLong("FF26a69a", 16);
        if (mSpellbookClass != null)
            color = (int) Long.parseLong(mSpellbookClass.getColor().replace("#", ""), 16);
        return color;
    }

    /**
     * Linear search by id that returns the first class with a matching id, or null when there is
     * none or the list is unset.
     */
    private spellbookClass TraerSpellbookClass(int idClase) {
        if(ListasClasesSpellbook!=null) {
            for (spellbookClass mSpellbookClass : ListasClasesSpellbook) {
                if (idClase == mSpellbookClass.getId()) {
                    return mSpellbookClass;
                }
            }
        }

        return null;
    }

    /**
     * Builds one listener and attaches it to both shared animations, replacing the listener set by
     * any earlier tap. When the first half starts it toggles sp and starts the second half. When
     * the second half starts it redraws the list.
     */
    private void setAnimListners(final spell sp) {
        Animation.AnimationListener animListner = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                if (arg0 == animation1) {

                    // Unticking puts the spell back in SPELLBOOK if an entry of codigoSpellList
                    // refers to it, or in GENERAL otherwise, and removes it from the selection.
                    // Ticking sets CHECKED and appends it.
                    if (sp.getIcon().equals("CHECKED")) {
                        HashMap<Integer, String> spellList = db.traerCodigosSpells_spellList(codigoSpellList);
                        boolean spellPreparada = false;
                        if (spellList.size() != 0) {
                            for (Map.Entry<Integer, String> entry : spellList.entrySet()) {
                                // Each stored value is a comma-separated string whose first field
                                // is compared with the spell id; the loop stops at the first
                                // match.
                                if (Integer.parseInt(entry.getValue().split(",")[0]) == sp.getId()) {
                                    spellPreparada = true;
                                    break;
                                }
                            }
                        }
                        if (spellPreparada) {
                            Drawable myIcon = context.getResources().getDrawable(R.drawable.round_button);
                            ColorFilter filter = new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC);
                            myIcon.setColorFilter(filter);
                            ivFlip.setImageDrawable(myIcon);
                            sp.setIcon("SPELLBOOK");
                        } else {
                            Drawable myIcon = context.getResources().getDrawable(R.drawable.round_button_border);
                            ColorFilter filter = new PorterDuffColorFilter(TraerColor(sp), PorterDuff.Mode.SRC);
                            myIcon.setColorFilter(filter);
                            ivFlip.setImageDrawable(myIcon);
                            ivFlip.setImageResource(0);
                            sp.setIcon("GENERAL");
                        }
                        RemoverItem(sp);
                        // The count is changed by one rather than recounted from
                        // SpellSeleccionado.
                        checkedCount--;
                    } else {
                        sp.setIcon("CHECKED");
                        SpellSeleccionado.add(sp);
                        checkedCount++;
                    }

                    ivFlip.clearAnimation();
                    ivFlip.setAnimation(animation2);
                    ivFlip.startAnimation(animation2);

                    // Only the fragment that matches tipoLista is called, so only that fragment's
                    // reference is used for a given list.
                    if (tipoLista.equals("TabPrepared")) {
                        mFragmentTabPrepared.CambiarActionBar(checkedCount, SpellSeleccionado);
                    }
                    if (tipoLista.equals("TabSpellbook")) {
                        mFragmentTabSpellbook.CambiarActionBar(checkedCount, SpellSeleccionado);
                    }
                    if (tipoLista.equals("TabAllSpells")) {
                        mFragmentTabAllSpells.CambiarActionBar(checkedCount, SpellSeleccionado);
                    }
                } else {
                    // Redraws as the second half begins, so getView shows the icon state chosen in
                    // the first half.
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        };
        animation1.setAnimationListener(animListner);
        animation2.setAnimationListener(animListner);
    }

    /**
     * Created with the adapter, so getFilter hands out the same instance each time.
     */
    private ItemFilter mFilter = new ItemFilter();

    @Override
    public Filter getFilter() {
        if (mFilter == null)
            mFilter = new ItemFilter();
        return mFilter;
    }

    /**
     * Returns false when the spell's id is in codigosSpellSubclase and true otherwise; an empty
     * list gives true.
     */
    private boolean spellSubclase(spell spellFiltrado) {
        for (int i = 0; i < codigosSpellSubclase.size(); i++) {
            if (spellFiltrado.getId() == codigosSpellSubclase.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * performFiltering runs on a worker thread and reads the adapter's fields. publishResults runs
     * on the UI thread and replaces SpellFiltrado.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            try {
                if (constraint != null) {
                    String filtro = constraint.toString().toLowerCase();
                    spell mBuffer;
                    ArrayList<spell> listaSearch = new ArrayList<>();
                    // headerAdded holds the last header row seen, and added records whether it has
                    // been written yet. This way each header appears once, just before its first
                    // matching row, and headers with no matches are dropped.
                    spell headerAdded = null;
                    boolean added = false;
                    for (int i = 0; i < SpellList.size(); i++) {
                        mBuffer = SpellList.get(i);
                        // The constraint text is not read in this branch; rows are kept by level
                        // and school alone.
                        if (!search) {
                            if (filterByLevel == 0) {
                                if (!filterBySchool.equals("All Schools")) {
                                    if (mBuffer.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())) {
                                        listaSearch.add(mBuffer);
                                    }
                                } else {
                                    if (filterByLevel == 0 && filterBySchool.equals("All Schools")) {
                                        listaSearch.add(mBuffer);
                                    }
                                }
                            } else {
                                if (!filterBySchool.equals("All Schools")) {
                                    if (mBuffer.getLevel() == filterByLevel && (mBuffer.getSchool().toLowerCase().contains(filterBySchool.toLowerCase()))) {
                                        listaSearch.add(mBuffer);
                                    }
                                } else {
                                    // Header rows carry negative ids
                                    if (mBuffer.getId() >= 0) {
                                        // For example, with filterByLevel 3, a header followed by
                                        // a level-1 spell and two level-3 spells gives the header
                                        // and the two level-3 spells.
                                        if (mBuffer.getLevel() == filterByLevel) {
                                            if (added == false) {
                                                listaSearch.add(headerAdded);
                                                added = true;
                                            }
                                            listaSearch.add(mBuffer);
                                        }
                                    } else {
                                        added = false;
                                        headerAdded = mBuffer;
                                    }
                                }
                            }
                        } else {
                            // The name is matched case-insensitively as a substring, so the
                            // constraint "fire" keeps "Fireball" and inserts its header first.
                            if (mBuffer.getId() >= 0) {
                                if (mBuffer.getName().toLowerCase().contains(filtro)) {
                                    if (added == false) {
                                        listaSearch.add(headerAdded);
                                        added = true;
                                    }
                                    listaSearch.add(mBuffer);
                                }
                            } else {
                                added = false;
                                headerAdded = mBuffer;
                            }
                        }
                    }

                    // A second pass applies the level and school filters again to the collected
                    // rows. This pass also keeps rows whose level is 0, and in search mode it
                    // narrows the name matches by the active filters.
                    if (filterByLevel != 0 || !filterBySchool.equals("All Schools")) {
                        int i = 0, l = listaSearch.size();
                        ArrayList<spell> fetched = new ArrayList<>();
                        for (; i < l; i++) {
                            mBuffer = listaSearch.get(i);
                            if (filterByLevel != 0) {
                                if (!filterBySchool.equals("All Schools")) {
                                    if ((mBuffer.getLevel() == filterByLevel || mBuffer.getLevel() == 0) && (mBuffer.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())))
                                        fetched.add(mBuffer);
                                } else {
                                    if ((mBuffer.getLevel() == filterByLevel || mBuffer.getLevel() == 0))
                                        fetched.add(mBuffer);
                                }
                            } else {
                                if (!filterBySchool.equals("All Schools")) {
                                    if ((mBuffer.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())))
                                        fetched.add(mBuffer);
                                }
                            }
                        }
                        listaSearch = fetched;
                    }

                    // On an exception the results keep their default empty values, and
                    // publishResults leaves SpellFiltrado unchanged.
                    results.count = listaSearch.size();
                    results.values = listaSearch;

                } else {
                    // With no constraint, a new list is built from SpellList. With neither filter
                    // set, the full SpellList is published.
                    synchronized (this) {
                        // Keeps spells of the chosen level and rows of level 0, narrowed by school
                        // when one is set.
                        if (filterByLevel != 0) {
                            ArrayList<spell> filtrados = new ArrayList<>();
                            if (!filterBySchool.equals("All Schools")) {
                                spell mBuffer;
                                for (int i = 0, l = SpellList.size(); i < l; i++) {
                                    mBuffer = SpellList.get(i);
                                    if ((mBuffer.getLevel() == filterByLevel || mBuffer.getLevel() == 0) && (mBuffer.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())))
                                        filtrados.add(mBuffer);
                                }
                            } else {
                                spell mBuffer;
                                for (int i = 0, l = SpellList.size(); i < l; i++) {
                                    mBuffer = SpellList.get(i);
                                    if (mBuffer.getLevel() == filterByLevel || mBuffer.getLevel() == 0)
                                        filtrados.add(mBuffer);
                                }
                            }
                            results.values = filtrados;
                            results.count = filtrados.size();
                        } else {
                            if (!filterBySchool.equals("All Schools")) {
                                ArrayList<spell> filtrados = new ArrayList<>();
                                spell mBuffer;
                                for (int i = 0, l = SpellList.size(); i < l; i++) {
                                    mBuffer = SpellList.get(i);
                                    if ((mBuffer.getSchool().toLowerCase().contains(filterBySchool.toLowerCase())))
                                        filtrados.add(mBuffer);
                                }
                                results.values = filtrados;
                                results.count = filtrados.size();
                            } else {
                                // The source list object itself is published, so SpellFiltrado and
                                // SpellList become the same list again.
                                results.values = SpellList;
                                results.count = SpellList.size();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null value keeps the current list; the views are redrawn either way.
            if (results.values != null)
                SpellFiltrado = (ArrayList<spell>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first selected entry with the same spell id and class id. If nothing
     * matches, the selection is unchanged.
     */
    private void RemoverItem(spell sp) {
        int index = -1;
        for (int i = 0; i < SpellSeleccionado.size(); i++) {
            if (SpellSeleccionado.get(i).getId() == sp.getId() && SpellSeleccionado.get(i).getIdClaseSpellbook() == sp.getIdClaseSpellbook()) {
                index = i;
                break;
            }
        }

        if (index != -1)
            SpellSeleccionado.remove(index);
    }

    /**
     * Returns a new list with a letter header before the first row and wherever a row's first
     * character differs from the row before it. Headers get ids -1, -2 and so on, which the
     * filter's id >= 0 test treats as headers. For Acid, Aid and Bless the result is header A,
     * Acid, Aid, header B, Bless, and because characters are compared as they are, a change of
     * case also starts a new header.
     */
    public ArrayList<spell> AgregarCabecera(ArrayList<spell> listSpell) {
        ArrayList<spell> lista = new ArrayList<>();
        int variasClases = -1;
        for (int i = 0; i < listSpell.size(); i++) {
            boolean primera = false;
            boolean segunda = false;
            char[] primeraLetra = null;
            // The first row gets a header only if it is not itself a separator, and later rows are
            // checked the same way before a header is added.
            if (i == 0 && !listSpell.get(i).isSeparator) {
                primera = true;
                primeraLetra = listSpell.get(i).getName().toCharArray();
            } else {
                if (i > 0) {
                    char[] primeraLetraPrimera = listSpell.get(i - 1).getName().toCharArray();
                    primeraLetra = listSpell.get(i).getName().toCharArray();
                    if (primeraLetra[0] != primeraLetraPrimera[0] && !listSpell.get(i).isSeparator) {
                        segunda = true;
                    }
                }
            }

            if (primera || segunda) {
                lista.add(new spell(variasClases, "" + primeraLetra[0], "", 0, "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "", primera || segunda, "", false, false));
                variasClases--;
            }

            lista.add(listSpell.get(i));
        }
        return lista;
    }

    /**
     * Sets LISTA_MODIFICADA to true in MyPrefsOrder and writes it at once with commit. Nothing in
     * this adapter resets it.
     */
    private void ListaModificada() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LISTA_MODIFICADA", true);
        editor.commit();
    }
}
