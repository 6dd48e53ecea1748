/*
 * Builds one swipeable page per spell for a ViewPager. instantiateItem inflates a card, fills it
 * from the spell at that position, tints it with the spell's colour and records the page view in
 * pageMap by position; destroyItem removes it again. The widget fields are reassigned on every
 * inflation, so they refer to the page built most recently, which need not be the page on screen.
 * The pos field follows the page the user is on and drives the sound button, the note editor and
 * the countdown. Those helpers find their page through pageMap, and getItemPosition returning
 * POSITION_NONE makes notifyDataSetChanged rebuild pages so edited data is shown.
 */
package com.belrador.SpellDetail;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrador.db.DBHelper;
import com.belrador.db.spell;
import com.belrador.utils.Other.LevelManager;
import com.spellsdd5.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ViewPagerAdapterSpellDetail extends PagerAdapter {

    LayoutInflater inflater;
    Context context;
    DBHelper db;

    //Declaracion de objetos del layout para saber donde guadrar la informacion
    ScrollView ScrollViewCard;
    /**
     * Widget references shared by every page: each instantiateItem call overwrites them with the
     * views of the page it just inflated, so any later code that goes through these fields
     * (ColorearSpellCard, the note save) works on that page.
     */
    RelativeLayout RelativeLayoutCard;
    LinearLayout LinearLayoutCard1, LinearLayoutCard2, LinearLayoutCard3;
    RelativeLayout LinearLayoutSchool;
    LinearLayout LinearLayoutCastingTime, LinearLayoutDescripcion, LinearLayoutComponents,LinearLayoutMaterials, LinearLayoutHighLevel, LinearLayoutNotes, LinearLayoutEditNotes;
    RelativeLayout RelativeLayoutNotes, RellayCabecera;
    TextView txtName, txtCastingTime, txtRange, txtComponents, txtDuration, txtDescription, txtSchool, txtHighLevel,txtClases, txtPage, txtNotes, txtContador,txtMaterials,txtConcentration,txtRitual,txtBonus;
    TextView castingTime, range, components, duration, highLevel, notes;
    EditText txtNota;
    ImageButton btnEditNote, btnPlaySound;
    Button btnSaveNote, btnCancelNote, btnClearNote;
    WebView webDescripcionHtml;
    View horizontalLine1,horizontalLine3;

    /**
     * One page per element; getCount returns its size and every lookup by position or pos indexes
     * into it.
     */
    ArrayList<spell> sp;
    /**
     * Last container seen by instantiateItem or destroyItem.
     */
    ViewGroup contenedor;

    /**
     * Starts as the index passed in, then instantiateItem and destroyItem adjust it as pages are
     * created and destroyed; sound, countdown and note editing all read the spell at this index.
     */
    public int pos;
    
    /**
     * When true the material text in parentheses is shown inline in LinearLayoutMaterials; when
     * false it opens in a dialog from the components row.
     */
    public boolean showMaterials = false;
    Dialog dialog = null;
    /**
     * At most one player exists: PlaySound first calls StopPlaying(-1), which stops and releases
     * any previous player and sets this to null.
     */
    MediaPlayer mediaPlayer;
    LevelManager mLevelManager = new LevelManager();
    /**
     * A single timer shared by all pages; StartCountdown cancels the running one before creating a
     * new one.
     */
    CountDownTimer mCountdown;
    /**
     * Ticks counted since playback started; StartCountdown and onFinish reset it to 0.
     */
    private int cnt = 0;
    /**
     * Folder under public external storage; PlaySound appends "/" + sound name + ".mp3".
     */
    public static String MY_PATH_AUDIO = "5th_Edition_Spellbook/Audio";
    Typeface fuente;
    /**
     * Base text size; widgets use offsets from it, and HTML descriptions use it as a CSS pixel
     * size.
     */
    public int tamLetra;
    ArrayList<Integer> ListaPosiciones;
    /**
     * Position to live page view. Entries are added in instantiateItem and removed in destroyItem,
     * so a lookup returns null for a page the pager no longer holds.
     */
    public Map<Integer,View> pageMap;

    /**
     * Limit shown by the note counter; set to 500 each time the note dialog opens.
     */
    int totalCaracteres = 0;


    /**
     * Also opens a DBHelper for saving notes and fills ListaPosiciones with three null entries.
     */
    public ViewPagerAdapterSpellDetail(Context context, ArrayList<spell> sp, int pos, Typeface fuente, int tamLetra,boolean showMaterials) {
        this.context = context;
        this.sp = sp;
        this.pos = pos;
        this.fuente = fuente;
        this.tamLetra = tamLetra;
        this.showMaterials = showMaterials;
        db = new DBHelper(context);
        ListaPosiciones = new ArrayList<>();
        ListaPosiciones.add(null);
        ListaPosiciones.add(null);
        ListaPosiciones.add(null);
        pageMap = new HashMap<>();
    }

    @Override
    public int getCount() {
        return sp.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so identity comparison
        // matches a view to its key; the cast relies on the root of spell_detail_item2 being a
        // RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false; the view is added to the pager explicitly after it has
        // been filled.
        View view = inflater.inflate(R.layout.spell_detail_item2, container, false);
        RelativeLayoutCard = (RelativeLayout) view.findViewById(R.id.RelativeLayoutCard);
        RellayCabecera = (RelativeLayout) view.findViewById(R.id.spellDetail_rellayCabecera);
        ScrollViewCard = (ScrollView) view.findViewById(R.id.scrollViewCard);
        LinearLayoutCard1 = (LinearLayout) view.findViewById(R.id.linearLayoutCard1);
        LinearLayoutCard2 = (LinearLayout) view.findViewById(R.id.linearLayoutCard2);
        LinearLayoutCard3 = (LinearLayout) view.findViewById(R.id.linearLayoutCard3);
        LinearLayoutSchool = (RelativeLayout) view.findViewById(R.id.LinearLayoutSchool);
        LinearLayoutCastingTime = (LinearLayout) view.findViewById(R.id.LinearLayoutCastingTime);
        LinearLayoutDescripcion = (LinearLayout) view.findViewById(R.id.layoutDescripcion);
        LinearLayoutComponents = (LinearLayout) view.findViewById(R.id.LinearLayoutComponents);
        LinearLayoutMaterials = (LinearLayout) view.findViewById(R.id.LinearLayoutMaterials);
        LinearLayoutHighLevel = (LinearLayout) view.findViewById(R.id.LinearLayoutHighLevel);
        LinearLayoutNotes = (LinearLayout) view.findViewById(R.id.LinearLayoutNotes);
        RelativeLayoutNotes = (RelativeLayout) view.findViewById(R.id.RelativeLayoutNotes);

        horizontalLine1 = (View)view.findViewById(R.id.spellDetail_horizontalLine1);
        horizontalLine3 = (View)view.findViewById(R.id.spellDetail_horizontalLine3);

        btnEditNote = (ImageButton) view.findViewById(R.id.btnEditNote);
        btnEditNote.setOnClickListener(this.onClickListener_BtnEditNoteSpellDetail());

        btnPlaySound = (ImageButton) view.findViewById(R.id.btnPlaySound);
        // The tag holds the id of the icon the button currently shows, and the click listener
        // compares it to choose between play and stop.
        btnPlaySound.setTag(R.drawable.ic_volume_up_white_24dp);
        btnPlaySound.setOnClickListener(this.onClickListener_BtnPlaysound());

        txtName = (TextView) view.findViewById(R.id.txtName);
        txtCastingTime = (TextView) view.findViewById(R.id.txtCastingTime);
        txtRange = (TextView) view.findViewById(R.id.txtRange);
        txtComponents = (TextView) view.findViewById(R.id.txtComponents);
        txtDuration = (TextView) view.findViewById(R.id.txtDuration);
        txtDescription = (TextView) view.findViewById(R.id.txtDescription);
        txtSchool = (TextView) view.findViewById(R.id.txtSchool);
        txtHighLevel = (TextView) view.findViewById(R.id.txtHighLevel);
        txtClases = (TextView) view.findViewById(R.id.txtClases);
        txtPage = (TextView) view.findViewById(R.id.txtPage);
        txtNotes = (TextView) view.findViewById(R.id.txtNotes);
        txtMaterials = (TextView) view.findViewById(R.id.spellDetail_txtMaterials);
        txtConcentration = (TextView) view.findViewById(R.id.spelldetail_concentration);
        txtRitual = (TextView) view.findViewById(R.id.spelldetail_ritual);
        txtBonus = (TextView) view.findViewById(R.id.spelldetail_bonus);

        castingTime = (TextView) view.findViewById(R.id.CastingTime);
        range = (TextView) view.findViewById(R.id.Range);
        this.components = (TextView) view.findViewById(R.id.Components);
        duration = (TextView) view.findViewById(R.id.Duration);
        highLevel = (TextView) view.findViewById(R.id.high_level);
        notes = (TextView) view.findViewById(R.id.Notes);

        webDescripcionHtml = (WebView) view.findViewById(R.id.txtDescriptionHtml);

        // Must come after all the lookups above, because ColorearSpellCard writes to those fields
        // and casts the four label backgrounds to GradientDrawable.
        ColorearSpellCard(sp.get(position).getColor());
        txtName.setText(sp.get(position).getName().toUpperCase());

        String casting_time = sp.get(position).getCasting_time();
        // A comma splits the casting time into a short form and a detail text. For "1 reaction,
        // which you take when hit" index is 9, txtct is "1 reaction" and txtct2 starts two
        // characters after the comma, skipping the comma and one space: "which you take when hit".
        if(casting_time.contains(",")) {
            int index = casting_time.indexOf(",");
            final String txtct = casting_time.substring(0,index);
            final String txtct2 = casting_time.substring(index+2,casting_time.length());
            txtCastingTime.setText(txtct);
            // Only in this branch does the row get a ripple background, a visible hint icon and a
            // click listener; the dialog shows txtct as title and txtct2 as body.
            final RelativeLayout castingTimeLayout = view.findViewById(R.id.spelldetail_rellayCastingTime);
            castingTimeLayout.setBackground(ContextCompat.getDrawable(context,R.drawable.ripple_effect_button_white));
            view.findViewById(R.id.spelldetaill_icon_casting).setVisibility(View.VISIBLE);
            castingTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every click; the OK button only dismisses it.
                    final Dialog mDialog = new Dialog(context, R.style.MyAlertDialogTheme);
                    mDialog.setContentView(R.layout.dialog_spelldetail);
                    TextView txt = mDialog.findViewById(R.id.spelldetail_txtMaterial);
                    txt.setText(txtct2);
                    TextView txtTitle = mDialog.findViewById(R.id.spelldetail_txtTitle);
                    txtTitle.setText(txtct);
                    ImageView img = mDialog.findViewById(R.id.spelldetail_imgMensaje);
                    img.setImageResource(R.drawable.ic_whatshot_black_48dp);
                    mDialog.findViewById(R.id.spelldetail_btnAceptar).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                    mDialog.show();
                }
            });
        }else{
            // Without a comma the icon is hidden, the full text is shown and the row gets no click
            // listener.
            view.findViewById(R.id.spelldetaill_icon_casting).setVisibility(View.GONE);
            txtCastingTime.setText(casting_time);
        }

        txtRange.setText(sp.get(position).getRange());

        String components = sp.get(position).getComponents();
        // Text in parentheses is treated as the material description. For "V, S, M (a PINCH of
        // salt)" componentsName is "V, S, M " (the space before the parenthesis is kept), and the
        // substring drops the opening parenthesis and the final character, giving "a PINCH of
        // salt", which firstLetterCaps turns into "A pinch of salt".
        if(components.contains("(")) {
            int index = components.indexOf("(");
            String componentsName = components.substring(0,index);
            String txtct2 = firstLetterCaps(components.substring(index+1, components.length()-1));
            txtComponents.setText(componentsName);
            // showMaterials picks where the material text goes: a dialog opened from the
            // components row here, or the inline materials section in the else branch.
            if(showMaterials == false) {
                final RelativeLayout componentsLayout = view.findViewById(R.id.spelldetail_rellayComponents);
                componentsLayout.setBackground(ContextCompat.getDrawable(context,R.drawable.ripple_effect_button_white));
                view.findViewById(R.id.spelldetaill_icon_components).setVisibility(View.VISIBLE);
                componentsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog mDialog = new Dialog(context, R.style.MyAlertDialogTheme);
                        mDialog.setContentView(R.layout.dialog_spelldetail);
                        TextView txt = mDialog.findViewById(R.id.spelldetail_txtMaterial);
                        txt.setText(txtct2);
                        ImageView img = mDialog.findViewById(R.id.spelldetail_imgMensaje);
                        img.setImageResource(R.drawable.ic_bag);
                        mDialog.findViewById(R.id.spelldetail_btnAceptar).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                            }
                        });
                        mDialog.show();
                    }
                });
            }else{
                txtMaterials.setText(txtct2);
                LinearLayoutMaterials.setVisibility(View.VISIBLE);
            }
        }else{
            // No parenthesis: the hint icon is hidden, the whole components text is shown and the
            // row gets no click listener.
            view.findViewById(R.id.spelldetaill_icon_components).setVisibility(View.GONE);
            txtComponents.setText(sp.get(position).getComponents());
        }

        // Only the isConcentration field adds the prefix: a duration of "1 minute" becomes "Up to
        // 1 minute".
        txtDuration.setText(((sp.get(position).isConcentration()) ? "Up to ":"")+sp.get(position).getDuration());

        if(sp.get(position).isBonus()){
            txtBonus.setVisibility(View.VISIBLE);
        }else{
            txtBonus.setVisibility(View.GONE);
        }

        // Each badge has two sources: the model flag, or a case-insensitive text match, "(ritual)"
        // in the name or "concentration" in the duration. The duration prefix above uses only the
        // flag.
        Boolean ritual = (sp.get(position).isRitual() || sp.get(position).getName().toLowerCase().contains("(ritual)"));
        Boolean concentration = (sp.get(position).isConcentration() || sp.get(position).getDuration().toLowerCase().contains("concentration"));

        // Each of the four combinations sets both badges explicitly, so neither keeps its
        // visibility from the layout.
        if(ritual && concentration){
            txtConcentration.setVisibility(View.VISIBLE);
            txtRitual.setVisibility(View.VISIBLE);
        }else if(concentration){
            txtConcentration.setVisibility(View.VISIBLE);
            txtRitual.setVisibility(View.GONE);
        }else if (ritual){
            txtConcentration.setVisibility(View.GONE);
            txtRitual.setVisibility(View.VISIBLE);
        }else {
            txtConcentration.setVisibility(View.GONE);
            txtRitual.setVisibility(View.GONE);
        }

        // Descriptions that contain a table or list items are rendered in the WebView, where the
        // whole text section is hidden; all others go through Html.fromHtml into the TextView, and
        // only the WebView is hidden.
        if(sp.get(position).getDescription().contains("<table") || sp.get(position).getDescription().contains("<li>")){
            // Inline CSS loads Roboto-Light from the app assets and uses tamLetra as a pixel size,
            // so tamLetra 14 gives "font-size:14px".
            String style = "@font-face {font-family: MyCustomFont;src:url('file:///android_asset/fonts/Roboto-Light.ttf')}"
                    + "body{ font-family: MyCustomFont; font-size:"+tamLetra+"px; font-weight: normal;font-style: bold; color: black;}";
            String htmlStart = "<html><head><style type=\"text/css\">"+style+"</style></head><body>";
            String htmlEnd = "</body></html>";
            // Every occurrence of the literal "#009688" is removed from the description before the
            // page is wrapped and loaded.
            String html = htmlStart + sp.get(position).getDescription().replace("#009688","") + htmlEnd;
            webDescripcionHtml.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            LinearLayoutDescripcion.setVisibility(View.GONE);
        }else{
            webDescripcionHtml.setVisibility(View.GONE);
            txtDescription.setText(Html.fromHtml(sp.get(position).getDescription()));
        }

        String school = "";
        // A school text that contains a space is used as it is, with hyphens turned into spaces.
        // Otherwise level -1 yields "<school> cantrip" (for example "Evocation cantrip"), and any
        // other level puts the text from obtenerDescripcionLevelCorto in front of the school name.
        if(sp.get(position).getSchool().contains(" ")){
            school = sp.get(position).getSchool().replace("-"," ");
        }else{
            if (sp.get(position).getLevel()==-1) {
                school = sp.get(position).getSchool() + " cantrip";
            } else{
                school = mLevelManager.obtenerDescripcionLevelCorto(sp.get(position).getLevel()) + " " + sp.get(position).getSchool();
            }
        }
        txtSchool.setText(school);
        // A class list "Wizard,Sorcerer" is shown as "Wizard/Sorcerer".
        txtClases.setText(sp.get(position).getClases().replace(",","/"));
        txtPage.setText(sp.get(position).getBook().toUpperCase());
        txtNotes.setText(sp.get(position).getNote());
        // The play button is only made visible when a sound name exists and is not empty;
        // otherwise it keeps the visibility set in the layout.
        if(sp.get(position).getSound()!=null && !Objects.equals(sp.get(position).getSound(), "")){
            btnPlaySound.setVisibility(View.VISIBLE);
        }

        // A high-level text of "-" or an empty string hides the whole high-level section.
        if (sp.get(position).getDescription_high().equals("-") || sp.get(position).getDescription_high().equals("")) {
            LinearLayoutHighLevel.setVisibility(View.GONE);
        } else {
            txtHighLevel.setText(sp.get(position).getDescription_high());
        }

        // Values use the plain typeface, while the name, the four labels and the badges use it in
        // bold.
        txtName.setTypeface(fuente,Typeface.BOLD);
        txtCastingTime.setTypeface(fuente);
        castingTime.setTypeface(fuente,Typeface.BOLD);
        txtRange.setTypeface(fuente);
        range.setTypeface(fuente,Typeface.BOLD);
        txtComponents.setTypeface(fuente);
        txtMaterials.setTypeface(fuente);
        this.components.setTypeface(fuente,Typeface.BOLD);
        txtDuration.setTypeface(fuente);
        duration.setTypeface(fuente,Typeface.BOLD);
        txtDescription.setTypeface(fuente);
        txtSchool.setTypeface(fuente);
        highLevel.setTypeface(fuente);
        txtHighLevel.setTypeface(fuente);
        txtRitual.setTypeface(fuente,Typeface.BOLD);
        txtBonus.setTypeface(fuente,Typeface.BOLD);
        txtConcentration.setTypeface(fuente,Typeface.BOLD);
        notes.setTypeface(fuente);
        txtNotes.setTypeface(fuente);

        // Sizes are offsets from tamLetra; with 14 the name is 19, values 14, labels 13, classes
        // and page 12, badges 10 and notes 15.
        txtName.setTextSize(tamLetra+5);
        txtCastingTime.setTextSize(tamLetra);
        castingTime.setTextSize(tamLetra-1);
        txtRange.setTextSize(tamLetra);
        range.setTextSize(tamLetra-1);
        txtComponents.setTextSize(tamLetra);
        txtMaterials.setTextSize(tamLetra-1);
        this.components.setTextSize(tamLetra-1);
        txtDuration.setTextSize(tamLetra);
        duration.setTextSize(tamLetra-1);
        txtDescription.setTextSize(tamLetra);
        txtSchool.setTextSize(tamLetra-1);
        highLevel.setTextSize(tamLetra);
        txtHighLevel.setTextSize(tamLetra);
        txtClases.setTextSize(tamLetra-2);
        txtPage.setTextSize(tamLetra-2);
        txtRitual.setTextSize(tamLetra-4);
        txtBonus.setTextSize(tamLetra-4);
        txtConcentration.setTextSize(tamLetra-4);
        txtNotes.setTextSize(tamLetra+1);
        notes.setTextSize(tamLetra+1);

        // The pager builds the neighbours of the page being moved to, so a page created above pos
        // means the user moved forward and pos becomes position-1, and one created below means pos
        // becomes position+1. Example: on page 5, swiping to 6 makes the pager create 7, and pos
        // becomes 6. The first and last pages have no such neighbour, so destroyItem handles them.
        if(position>this.pos){
            this.pos = position-1;
        }else if (position<this.pos){
            this.pos = position+1;
        }

        // Separator entries show only a heading: every spell field, the note button, both rows,
        // the lines, the second card section and the header are hidden. The notes label shows the
        // obtenerDescripcionLevel text, or the entry's name when the level is 0, in bold at
        // tamLetra+5.
        if(sp.get(position).isSeparator){
            txtName.setVisibility(View.GONE);
            txtCastingTime.setVisibility(View.GONE);
            castingTime.setVisibility(View.GONE);
            txtRange.setVisibility(View.GONE);
            range.setVisibility(View.GONE);
            txtComponents.setVisibility(View.GONE);
            this.components.setVisibility(View.GONE);
            txtDuration.setVisibility(View.GONE);
            duration.setVisibility(View.GONE);
            txtDescription.setVisibility(View.GONE);
            txtSchool.setVisibility(View.GONE);
            highLevel.setVisibility(View.GONE);
            txtHighLevel.setVisibility(View.GONE);
            txtClases.setVisibility(View.GONE);
            txtPage.setVisibility(View.GONE);
            txtNotes.setVisibility(View.GONE);
            btnEditNote.setVisibility(View.GONE);
            view.findViewById(R.id.spelldetail_rellayCastingTime).setVisibility(View.GONE);
            view.findViewById(R.id.spelldetail_rellayComponents).setVisibility(View.GONE);
            if(sp.get(position).getLevel()!=0){
                notes.setText(mLevelManager.obtenerDescripcionLevel(sp.get(position).getLevel(),false));
            }else{
                notes.setText(sp.get(position).getName());
            }
            notes.setTextSize(tamLetra+5);
            notes.setTypeface(notes.getTypeface(), Typeface.BOLD);

            horizontalLine1.setVisibility(View.GONE);
            horizontalLine3.setVisibility(View.GONE);
            LinearLayoutCard2.setVisibility(View.GONE);
            RellayCabecera.setVisibility(View.GONE);
        }

        ((ViewPager) container).addView(view);

        // Recorded after the view joins the pager, so the sound and countdown helpers can reach
        // this page's button and counter through its position.
        pageMap.put(position,view);

        this.contenedor = container;

        return view;
    }

    /**
     * Example: "a PINCH of salt" becomes "A pinch of salt"; only the first character is uppercased
     * and all the rest lowercased.
     */
    public static String firstLetterCaps(String data)
    {
        String firstLetter;
        String restLetters;
        // Texts of a single character or less come back empty
        if (data.length() > 1) {
            firstLetter = data.substring(0,1).toUpperCase();
            restLetters = data.substring(1).toLowerCase();
        } else {
            firstLetter = "";
            restLetters = "";
        }
        return firstLetter + restLetters;
    }

    /**
     * Writing the colour into the model makes pages rebuilt later use it; the repaint itself goes
     * through the widget fields, which point at the page inflated most recently.
     */
    public void ActualizarColor(int pos, String ColorHex){
        sp.get(pos).setColor(ColorHex);
        ColorearSpellCard(ColorHex);
        ChangeStatusBarColor(ColorHex);
    }

    public void ChangeStatusBarColor(String ColorHex){
        // The cast requires the adapter's context to be the SpellDetail activity.
        Window window = ((SpellDetail)context).getWindow();
        // The status bar colour only takes effect while the window draws system bar backgrounds
        // and is not translucent, hence these two flag changes before setting it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(darker(Color.parseColor(ColorHex),0.8f));
    }

    /**
     * Scales each of the red, green and blue channels by factor and truncates, keeping alpha. With
     * factor 0.8, 0xFF336699 (51, 102, 153) becomes (40, 81, 122).
     */
    public static int darker (int color, float factor) {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for
     * other text, so the spell's colour string must be in one of these forms. The label boxes get
     * a 2-pixel stroke in this colour.
     */
    private void ColorearSpellCard(String ColorHex){
        ScrollViewCard.setBackgroundColor(Color.parseColor(ColorHex));
        LinearLayoutCard2.setBackgroundColor(Color.parseColor(ColorHex));
        LinearLayoutCard3.setBackgroundColor(Color.parseColor(ColorHex));
        txtName.setBackgroundColor(Color.parseColor(ColorHex));
        txtClases.setBackgroundColor(Color.parseColor(ColorHex));
        txtPage.setBackgroundColor(Color.parseColor(ColorHex));
        castingTime.setTextColor(Color.parseColor(ColorHex));
        range.setTextColor(Color.parseColor(ColorHex));
        components.setTextColor(Color.parseColor(ColorHex));
        duration.setTextColor(Color.parseColor(ColorHex));
        // The play button ripple uses the colour at half brightness, with a rounded mask built
        // from the full colour.
        btnPlaySound.setBackground(getAdaptiveRippleDrawable(Color.parseColor(ColorHex),darker(Color.parseColor(ColorHex), 0.5f)));
        highLevel.setTextColor(Color.parseColor(ColorHex));
        notes.setTextColor(Color.parseColor(ColorHex));
        ((GradientDrawable)castingTime.getBackground()).setStroke(2, Color.parseColor(ColorHex));
        ((GradientDrawable)range.getBackground()).setStroke(2, Color.parseColor(ColorHex));
        ((GradientDrawable)components.getBackground()).setStroke(2, Color.parseColor(ColorHex));
        ((GradientDrawable)duration.getBackground()).setStroke(2, Color.parseColor(ColorHex));
        txtConcentration.setTextColor(Color.parseColor(ColorHex));
        txtRitual.setTextColor(Color.parseColor(ColorHex));
        txtBonus.setTextColor(Color.parseColor(ColorHex));
    }

    /**
     * With one page kept on each side, destroying page 2 while pos is 1 means the user moved to
     * page 0, for which instantiateItem has no lower neighbour to create, so pos is set here. The
     * end of the list works the same way: with 10 spells, destroying page 7 while pos is 8 sets
     * pos to 9.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(position==2){
            if(pos == 1){
                pos=0;
            }
        }
        if(position==(sp.size()-3)){
            if(pos == (sp.size()-2)){
                pos=(sp.size()-1);
            }
        }
        // Dropping the pageMap entry makes the sound and countdown helpers skip the page from now
        // on.
        container.removeView((RelativeLayout) object);
        pageMap.remove(position);
        this.contenedor = container;
    }

    public View.OnClickListener onClickListener_BtnPlaysound(){
        return (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag showing the volume icon means nothing is playing yet: play the spell at
                // pos and switch to the pause icon and tag. Any other tag stops playback and the
                // counter and restores the volume icon.
                if(v.getTag().equals(R.drawable.ic_volume_up_white_24dp)){
                    PlaySound(sp.get(pos).getSound());
                    v.setTag(R.drawable.ic_pause_white_24dp);
                    ((ImageButton)v).setImageResource(R.drawable.ic_pause_white_24dp);
                }else{
                    StopPlaying(pos);
                    StopCountdown(pos);
                    v.setTag(R.drawable.ic_volume_up_white_24dp);
                    ((ImageButton)v).setImageResource(R.drawable.ic_volume_up_white_24dp);
                }
            }
        });
    }

    /**
     * Playback order: release any earlier player without touching page views (StopPlaying with
     * -1), open the file, prepare it synchronously, start the counter on page pos, and then start.
     * When playback ends, StopPlaying(pos) resets that page's button and counter. On IOException a
     * toast is shown and the player is released and cleared.
     */
    public void PlaySound(String sound){
        StopPlaying(-1);
        mediaPlayer = new MediaPlayer();
        try {
            // A sound named "fireball" is read from the Audio folder as "fireball.mp3".
            mediaPlayer.setDataSource(Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath()+"/"+sound+".mp3");
            mediaPlayer.prepare();
            StartCountdown(pos);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    StopPlaying(pos);
                }
            });
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Audio file not found", Toast.LENGTH_LONG).show();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The parameter shadows the field. With -1 only the player is released; with a real position
     * that page's button goes back to the volume icon and tag (when the page is still in pageMap),
     * and StopCountdown is called for it.
     */
    public void StopPlaying(int pos){
        if (mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (pos!=-1){
            View v = pageMap.get(pos);
            if (v!=null){
                ((ImageButton)v.findViewById(R.id.btnPlaySound)).setImageResource(R.drawable.ic_volume_up_white_24dp);
                v.findViewById(R.id.btnPlaySound).setTag(R.drawable.ic_volume_up_white_24dp);
            }
            StopCountdown(pos);
        }
    }

    /**
     * cnt is reset even when the page is missing from pageMap, in which case no timer is started.
     */
    public void StartCountdown(int pos){
        cnt = 0;
        View v = pageMap.get(pos);
        if (v==null){
            return;
        }
        final TextView txt = ((TextView)v.findViewById(R.id.spellDetail_txtCountDown));
        txt.setVisibility(View.VISIBLE);
        if (mCountdown!=null){
            mCountdown.cancel();
        }
        mCountdown = NewCountDown(txt);
        mCountdown.start();
    }

    /**
     * Returns before cancelling the timer when the page is no longer in pageMap; otherwise it
     * cancels the shared timer and hides that page's counter.
     */
    public void StopCountdown(int pos){
        View v = pageMap.get(pos);
        if (v==null){
            return;
        }
        if (mCountdown!=null){
            mCountdown.cancel();
        }
        TextView counter = ((TextView)v.findViewById(R.id.spellDetail_txtCountDown));
        if (counter!=null){
            counter.setVisibility(View.GONE);
        }
    }

    /**
     * A 10-second timer that ticks once per second. Each tick raises cnt and shows it as
     * "%02d:%02d", with cnt/60 in the first field, so the third tick reads "00:03". The timer
     * cancels itself when cnt reaches 10. onFinish resets cnt, hides the counter and calls
     * StopPlaying(pos).
     */
    public CountDownTimer NewCountDown(final TextView txt){
        return new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                cnt++;
                int progress = (int) (cnt / 60) % 60;
                txt.setText(String.format("%02d:%02d", progress, cnt));
                if (cnt==10){
                    this.cancel();
                }
            }
            public void onFinish() {
                cnt = 0;
                txt.setVisibility(View.GONE);
                StopPlaying(pos);
            }
        };
    }

    //Evento al click en btnEditNote
    public View.OnClickListener onClickListener_BtnEditNoteSpellDetail(){
        // Each click builds a new dialog filled with the note of the spell at pos. The text is set
        // before the watcher is attached, so the character counter only appears once the user
        // edits.
        return (new View.OnClickListener() {
            public void onClick(View v) {
                dialog = new Dialog(context, R.style.MyAlertDialogTheme);
                dialog.setContentView(R.layout.dialog_edit_notes);
                dialog.setTitle("Edit notes");

                txtContador = (TextView)dialog.findViewById(R.id.txtContadorCaracteres);
                LinearLayoutEditNotes = (LinearLayout) dialog.findViewById(R.id.LinearLayoutEditNotes);
                btnCancelNote = (Button)dialog.findViewById(R.id.btnCancel_DialogEditNotes);
                btnSaveNote = (Button)dialog.findViewById(R.id.btnSave_DialogEditNotes);
                btnClearNote = (Button)dialog.findViewById(R.id.btnClear_DialogEditNotes);
                txtNota = (EditText)dialog.findViewById(R.id.txtNotes);
                txtNota.setText(sp.get(pos).getNote());
                txtNota.addTextChangedListener(mTextEditorWatcher);

                totalCaracteres = 500;

                btnCancelNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                btnSaveNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the note in the database under the spell id and in the model, then
                        // calls notifyDataSetChanged. Because getItemPosition returns
                        // POSITION_NONE, that rebuilds the pages, so the page on screen reads the
                        // new note from sp even when txtNotes points at another page.
                        db.editarNota(sp.get(pos).getId(),txtNota.getText());
                        sp.get(pos).setNote(txtNota.getText().toString());
                        txtNotes.setText(sp.get(pos).getNote());
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                btnClearNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only empties the field; nothing is stored until Save is pressed.
                        txtNota.setText("");
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * One watcher is shared by every dialog. It writes to the txtContador field, which holds the
     * counter of the dialog opened last, for example "42 of 500" after 42 characters.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtContador.setVisibility(View.VISIBLE);
            txtContador.setText(String.valueOf(s.length())+ " of " + totalCaracteres);
        }
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * The first argument colours the mask and the second the ripple itself; the ripple has no
     * content layer.
     */
    public static Drawable getAdaptiveRippleDrawable(int mask, int normalColor) {
        return new RippleDrawable(ColorStateList.valueOf(normalColor), null, getRippleMask(mask));
    }
    private static Drawable getRippleMask(int color) {
        // Eight radii means an x and y radius for each of the four corners, all 3 pixels.
        float[] outerRadii = new float[8];
        Arrays.fill(outerRadii, 3);
        RoundRectShape r = new RoundRectShape( outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(r);
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }
    /**
     * StateListDrawable uses the first state set that matches, so the empty set, which matches
     * every state, is added last as the fallback; pressed, focused and activated all show
     * pressedColor.
     */
    public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor ) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        states.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(pressedColor));
        states.addState(new int[] {}, new ColorDrawable(normalColor));
        return states;
    }

    private String formatoTexto(String texto){
        String s = "";
        int index = texto.indexOf("<br>");
        do{
            s += Html.fromHtml("<br/>") + texto.substring(0,index);
            index += 4;
            texto = texto.substring(index);
            index = texto.indexOf("<br>");
        }while (index != -1);

        index = s.indexOf("<i/>");
        String rest = s;
        do{
            s += Html.fromHtml("<i/>") + rest.substring(0,index);
            index += 4;
            rest = rest.substring(index);
            index = rest.indexOf("<i/>");
        }while (index != -1);
        return s;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
