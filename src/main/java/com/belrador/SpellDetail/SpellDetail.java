/*
 * Shows a swipeable pager of spell cards built from the spell ids that the launching screen passes
 * in, and lets the user add the current spell to a spellbook. onCreate reads display preferences
 * and intent extras, loads every spell through DBHelper and rebuilds the caller's order: positive
 * ids are matched against the database list and given the class text, color and bonus from the
 * parallel extras lists, while other ids are matched against the passed header entries.
 * listaFiltrada and posicionItemSeleccionado are shared state: the page listener keeps the
 * position current, and the add flow (button listener, then btnAddSpellToSpellbook, then
 * agregarSpell) reads the spell at that position. Spellbooks get their class rows from
 * AgregarClasesSpellbook before class names or class objects are read from them.
 */
package com.belrador.SpellDetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belrador.db.DBHelper;
import com.belrador.db.OrdenarSpellPorLevel;
import com.belrador.db.OrdenarSpellPorNombre;
import com.belrador.db.clase;
import com.belrador.db.spell;
import com.belrador.db.spellbook;
import com.belrador.db.spellbookClass;
import com.belrador.spellbooks.TabsSpellbook.BannerSpellbook;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

public class SpellDetail extends Activity {

    private static final String TAG = "SPELL_DETAIL";
    /**
     * Private preferences file that onStop writes the font size into; the size itself is read from
     * the default preferences in onCreate.
     */
    public static final String PREFS_NAME="MyPrefsFile";
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Every spell from the database in the order named by orden. Matched entries are changed in
     * place and the same objects go into listaFiltrada, so those changes show in both lists.
     */
    ArrayList<spell> mArrayList;
    /**
     * Header entries sent serialized by the caller, consulted only for codes that are zero or
     * negative.
     */
    ArrayList<spell> mCabecera;
    /**
     * Index into listaFiltrada of the page on screen; -1 until the extras set it, then kept
     * current by onPageSelected and read by agregarSpell.
     */
    int posicionItemSeleccionado=-1;
    /**
     * Card font size; onCreate replaces it with the preference string parsed as an int, so a
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    int tamLetra=14;
    Button btnAddSpell;

    PagerAdapter adapter;
    // A reference to the ViewPager widget.
    ViewPager vPager;
    DBHelper db;
    Typeface nuevaFuente;
    String orden;
    /**
     * Pager contents in the order of listaCodigos. A code with no match is skipped, so this list
     * can be shorter than the code list.
     */
    ArrayList<spell> listaFiltrada;

    /**
     * listaCodigos, listaDescClases, listaColor and listaBonus are parallel: index i of each
     * describes the same code.
     */
    ArrayList<Integer> listaCodigos;
    ArrayList<String> listaDescClases;
    ArrayList<String> listaColor;
    ArrayList<String> listaBonus;
    boolean showMaterials;
    String colorSpellcard;
    BannerSpellbook mAdBanner;

    SharedPreferences sharedPrefs;
    boolean donate=false;
    boolean timeRemoveAds=false;
    private AdView adView;

    /**
     * "vista" hides the add button on every page; any other value leaves it visible on
     * non-separator pages.
     */
    String modo="edit";
    ArrayList<clase> ListaClases;

    /**
     * -1 means no spellbook was fixed by the caller, so the add button asks the user to pick one
     * from a dialog.
     */
    int idSpellbook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Recuperar la referencia a nuestro preferences
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        //hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_pager_spell);

        tamLetra = Integer.parseInt(sharedPrefs.getString("list_preference_font_size", "14"));
        // True only when the preference value is exactly "show"; the default "click" and any other
        // value give false.
        showMaterials = sharedPrefs.getString("list_preference_materials", "click").equals("show");
        donate = sharedPrefs.getBoolean("preference_donate",false);

        adView = new AdView(this);

        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);

        final PowerManager pw = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        mAdBanner=new BannerSpellbook(this,AD_UNIT_ID,TAG);
        // Result of the banner helper's check is stored in timeRemoveAds.
        timeRemoveAds= mAdBanner.checkTimeRemoveAds();

        mAdBanner.initAds(getWindow().getDecorView());

        db=new DBHelper(this);
        // All classes, used to turn class ids into names and to attach class objects to spellbook
        // classes.
        ListaClases=db.TraerClases();

        //Recuperar los datos inicializados
        Bundle extras=getIntent().getExtras();

        // Without extras every field keeps its default, orden stays null and listaCodigos stays
        // null.
        if (extras!=null)
        {
            // getInt returns 0 when the key is absent.
            posicionItemSeleccionado=extras.getInt("ID_ITEM");
            orden=extras.getString("SORT","name");
            colorSpellcard=extras.getString("COLOR_SPELLCARD","default_card");
            listaCodigos=extras.getIntegerArrayList("LISTA_CODIGOS_SPELLS");
            listaDescClases=extras.getStringArrayList("LISTA_DESC_CLASE");
            listaColor=extras.getStringArrayList("LISTA_COLOR");
            listaBonus=extras.getStringArrayList("LISTA_BONUS");
            modo=extras.getString("MODO","edit");
            mCabecera=(ArrayList<spell>) extras.getSerializable("LISTA_CABECERA");
            idSpellbook=extras.getInt("ID_SPELLBOOK",-1);
        }


        mArrayList=db.ListarSpells(orden, null);

        listaFiltrada=new ArrayList<spell>();
        // The button listener, adapter and page listener are set up only inside this block, so
        // without a code list the layout shows no pages and the button does nothing.
        if (listaCodigos!=null) {
            for (int i = 0; i < listaCodigos.size(); i++) {
                //capturar spell encontrado
                if (listaCodigos.get(i) > 0) {
                    // A positive code is a spell id found by linear search over all spells.
                    // Example: codes [-1, 12] with colors [a, b] give the header with id -1
                    // colored a, then spell 12 with listaDescClases[1] and color b.
                    for (int j = 0; j < mArrayList.size(); j++) {
                        if (mArrayList.get(j).getId() == listaCodigos.get(i)) {
                            mArrayList.get(j).setClases(listaDescClases.get(i));
                            // Without a color list every matched spell gets the fixed default
                            // color.
                            mArrayList.get(j).setColor(listaColor != null ? listaColor.get(i) : "#ff455A64");
                            // The bonus list may be shorter than the code list; spells beyond its
                            // end keep their current bonus.
                            if (listaBonus!=null && listaBonus.size()>i) {
                                mArrayList.get(j).setBonus(Boolean.parseBoolean(listaBonus.get(i)));
                            }
                            listaFiltrada.add(mArrayList.get(j));
                            break;
                        }
                    }
                } else {
                    // A header is taken only while its color is still null, and taking it sets the
                    // color, so each header object is used at most once even if its id repeats in
                    // the codes.
                    for (int j = 0; j < mCabecera.size(); j++) {
                        if (mCabecera.get(j).getId() == listaCodigos.get(i) && mCabecera.get(j).getColor()==null) {
                            mCabecera.get(j).setColor(listaColor != null ? listaColor.get(i) : "#ff455A64");
                            listaFiltrada.add(mCabecera.get(j));
                            break;
                        }
                    }
                }
            }

            btnAddSpell = (Button) findViewById(R.id.btnAdd_SpellDetail);
            // When the button is clicked, call our method.

            btnAddSpell.setOnClickListener(onClickListener_BtnAddSpellDetail());

            nuevaFuente = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

            // Instantiate a ViewPager and a PagerAdapter.
            vPager = (ViewPager) findViewById(R.id.pager);
            // The adapter gets the same listaFiltrada object this activity later indexes, so
            // positions in both agree.
            adapter = new ViewPagerAdapterSpellDetail(this, listaFiltrada, posicionItemSeleccionado, nuevaFuente, tamLetra, showMaterials);
            vPager.setAdapter(adapter);
            vPager.setCurrentItem(posicionItemSeleccionado);

            // The listener is attached after setCurrentItem, so the first page's status bar color
            // is set explicitly just below.
            vPager.setOnPageChangeListener(SimpleOnPageChangeListener_vPager());
            // With a position of -1 or beyond the list, get throws, the exception is swallowed and
            // the status bar keeps its color.
            try {
                //la posicion puede no existir en la lista
                ((ViewPagerAdapterSpellDetail) adapter).ChangeStatusBarColor(listaFiltrada.get(posicionItemSeleccionado).getColor());

            } catch (Exception ex) {
            }

            if (modo.equals("vista")) {
                btnAddSpell.setVisibility(Button.GONE);
            }

        }
    }

    /**verificar el tipo de remove ads, si esta en tiempo o no*/
    private void VerificarTipoRemoveAds()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Both stamps are epoch milliseconds; -1 means never stored.
        long tiempo= settings.getLong("CLICK_TIME_REMOVE_ADS", -1);
        long tiempoActual= settings.getLong("LAST_TIME_REMOVE_ADS", -1);
        // If neither stamp was ever saved, the time-based ad removal is off.
        if (tiempo==-1 && tiempoActual==-1)
        {
            timeRemoveAds=false;
            return;
        }

        long tiempoDate = Calendar.getInstance().getTimeInMillis();
        // A current time earlier than the stored last stamp, as after the clock is set back, turns
        // the ad removal off.
        if (tiempoDate-tiempoActual<0)
        {
            timeRemoveAds=false;
            return;
        }

        // 7200000 ms is two hours: a click at T gives true until T plus 2 h, so at T plus 1 h it
        // is true and at T plus 3 h false. A missing click stamp of -1 makes the difference huge
        // and gives false.
        if (tiempoDate - tiempo < 7200000) {
            timeRemoveAds=true;
        }else
            timeRemoveAds=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //encender pantalla siempre
        screenOn();
    }

    /** encender pantalla siempre*/
    public void screenOn(){

        //si el switch esta encendido mantener en pantalla siempre
        if (PreferenceManager.getDefaultSharedPreferences(SpellDetail.this).getBoolean("switch_preference_screen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else {
            // apagar pantalla si el switch esta apagado
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {


        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    public ViewPager.SimpleOnPageChangeListener SimpleOnPageChangeListener_vPager() {
        return new ViewPager.SimpleOnPageChangeListener() {

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Separator pages have no spell to add, so the button is hidden there, as it is on
                // every page in "vista" mode.
                if (listaFiltrada.get(position).isSeparator() || modo.equals("vista")) {
                    btnAddSpell.setVisibility(Button.GONE);
                } else {
                    btnAddSpell.setVisibility(Button.VISIBLE);
                }
                // Stored so that the add flow works on the spell now on screen.
                posicionItemSeleccionado = position;
                //DETENER LA REPRODUCCION
                ((ViewPagerAdapterSpellDetail) adapter).StopPlaying(position);
                ((ViewPagerAdapterSpellDetail) adapter).ChangeStatusBarColor(listaFiltrada.get(position).getColor());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }


            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }


        };
    }

    public View.OnClickListener onClickListener_BtnAddSpellDetail() {
        return new View.OnClickListener() {
            // This lives in the listener object and is cleared at the start of each click.
            spellbook mSpellbookSeleccionado =null;
            @Override
            public void onClick(View v) {
                    // Cleared so a choice from an earlier click cannot carry over into this one.
                    mSpellbookSeleccionado = null;

                    // Spellbooks sorted by name; their order fixes the order of the dialog items
                    // and the index mapping in the single-choice listener.
                    ArrayList<spellbook> mListaSpellbook=db.ListarSpellList(null, "name");

                    for (spellbook i:mListaSpellbook)
                    {
                        // Class rows are loaded for each spellbook visited. Without a fixed
                        // spellbook the loop visits them all, which the dialog labels below need;
                        // with one it stops at the match.
                        AgregarClasesSpellbook(i);
                        if (idSpellbook !=-1 && i.getId()== idSpellbook){
                            mSpellbookSeleccionado=i;
                            break;
                        }
                    }

                    if (idSpellbook !=-1){
                        btnAddSpellToSpellbook(mSpellbookSeleccionado);
                    }else {
                            if (mListaSpellbook.size() != 0) {

                                CharSequence[] items = new CharSequence[mListaSpellbook.size()];
                                for (int i = 0; i < mListaSpellbook.size(); i++) {
                                    // Label is the name, a line break and the class names joined
                                    // by "/", such as "Main \n Wizard/Cleric"; the name is drawn
                                    // at 1.1 times and the rest at 0.8 times the normal size.
                                    SpannableString mBuilder = new SpannableString(mListaSpellbook.get(i).getName() + " \n " + ObtenerDescripcionSubclase(mListaSpellbook.get(i)));
                                    mBuilder.setSpan(new RelativeSizeSpan(1.1f), 0, mListaSpellbook.get(i).getName().length(), 0);
                                    mBuilder.setSpan(new RelativeSizeSpan(0.8f), mListaSpellbook.get(i).getName().length(), mBuilder.length(), 0);
                                    items[i] = mBuilder;
                                }

                                AlertDialog.Builder mBuidler = new AlertDialog.Builder(SpellDetail.this)
                                        .setTitle("Select your spellbook")
                                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                spellbook mSpellbook = mListaSpellbook.get(which);
                                                mSpellbookSeleccionado = mSpellbook;

                                            }
                                        })
                                        // Negative button
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        })
                                        // Positive button
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                    // Ok with nothing chosen shows a hint and leaves the
                                                    // dialog's effect at nothing added.
                                                    if (mSpellbookSeleccionado!=null) {
                                                        btnAddSpellToSpellbook(mSpellbookSeleccionado);
                                                    }else {
                                                        Toast.makeText(SpellDetail.this, "Choose a spellbook",Toast.LENGTH_SHORT).show();
                                                    }

                                            }
                                        });

                                mBuidler.create().show();


                        } else {
                            Toast.makeText(SpellDetail.this, "You have no spellbooks", Toast.LENGTH_SHORT).show();
                        }
                    }

            }
        };
    }

    public void btnAddSpellToSpellbook(spellbook mSpellbook){
        // One-element array so the dialog listener can change the value from inside an inner
        // class; 0 stands for no class chosen.
        final int idClaseSeleccionada[]={0};
        //si no tiene clases agregras
        if (mSpellbook.getListaClases()==null){
            AgregarClasesSpellbook(mSpellbook);
        }

        //si tiene mas de una clase, que elija una
        if  (mSpellbook.getListaClases().size()>1){
            new AlertDialog.Builder(this)
                    .setTitle("Select your class")
                    .setSingleChoiceItems(TraerNombresClases(mSpellbook.getListaClases()), -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            idClaseSeleccionada[0] = mSpellbook.getListaClases().get(which).getId();
                        }
                    })
                    // Negative button
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    // Positive button
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if (idClaseSeleccionada[0]!=0) {
                                agregarSpell(idClaseSeleccionada[0], mSpellbook);
                            }else {
                                Toast.makeText(SpellDetail.this, "Select a class!",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create().show();
        }else {
            //Agregras el spell a la spellbook
            if (mSpellbook.getListaClases() != null && mSpellbook.getListaClases().size() > 0) {
                agregarSpell(mSpellbook.getListaClases().get(0).getId(), mSpellbook);
            }
        }
    }

    /**Agregar el spell a la spellbook, recibiendo la spellbook, la clase seleccionada y el idSpellSeleccionado*/
    private void agregarSpell(int idClaseSeleccionada,spellbook mSpellbook) {
        Map<Integer,String> baseDatosSpells;

        boolean isPrepared=false;

        //abrir la spellbook
        baseDatosSpells=db.traerCodigosSpells_spellList(mSpellbook.getId());
        //existe el spell
        boolean existe=false;
        //verificar si el spell es covered (cantrip) o prepare ( resto del level, trae todos los spells de esa subclase porque ahi
        //muestro todos los spells ( conocidos ) que puede castear la clase)

        for (Map.Entry<Integer,String> entry : baseDatosSpells.entrySet()) {
            // A duplicate needs both fields to match: with value "57,3", spell 57 added under
            // class 3 counts as existing, but under class 4 it does not.
            if ((listaFiltrada.get(posicionItemSeleccionado).getId() == Integer.parseInt(entry.getValue().split(",")[0])) &&
                    idClaseSeleccionada==Integer.parseInt(entry.getValue().split(",")[1]))
            {
                existe=true;
            }
        }

        if (existe==false) {
            // Class row of the chosen id, or null if the spellbook has none with that id.
            spellbookClass mSpellbookClass = TraerSpellbookClassPorId(mSpellbook.getListaClases(), idClaseSeleccionada);
            //verificar si es un truco
            if (listaFiltrada.get(posicionItemSeleccionado).getLevel()!=-1) {
                //comprobar si es nivel 0 (truco), para siempre agregarlo covered
                // 0 es para spell covered, 1 es para prepare
                //si prepara spell se fija si te toca
                //array de todos los spells que la subclase tiene permitido, si el trae todos lo agregar como conocido
                ArrayList<spell> mListaSpellsDentroSubClase = db.traerSpells_SubClase(mSpellbookClass.getSubClase(), "level", "", 0, 20);
                boolean esSpellConocido=false;
                for (spell s: mListaSpellsDentroSubClase){
                    if (s.getId()==listaFiltrada.get(posicionItemSeleccionado).getId()){
                        esSpellConocido=true;
                    }
                }
                //si tiene conjuros preparados y el spell esta dentro de la lista de conocimiento de la subclase
                if (mSpellbookClass.getClaseObjeto() !=null && !mSpellbookClass.getClaseObjeto().isPrepareSpell()) {
                    isPrepared=true;
                }else if (esSpellConocido) {
                    isPrepared=true;
                }

            } else {
               //si es un truco
                //es conocido
                isPrepared=true;
            }

            //si es preparado o conocido, verificar si se puede lanzar ese spell o no
            db.insertarDetalleSpellList(listaFiltrada.get(posicionItemSeleccionado).getId(), mSpellbook.getId(), idClaseSeleccionada, isPrepared ? 1 : 0);
            Toast.makeText(this, "Spell added", Toast.LENGTH_SHORT).show();

            // Only with a caller-fixed spellbook does the current page take the chosen class's
            // color, both in listaColor and in the adapter, before the pager redraws.
            if (idSpellbook != -1) {
                //cambiar el color al seleccionado
                listaColor.set(posicionItemSeleccionado, mSpellbookClass.getColor());
                ((ViewPagerAdapterSpellDetail) adapter).ActualizarColor(posicionItemSeleccionado, mSpellbookClass.getColor());
                adapter.notifyDataSetChanged();

            }

        }else{
            Toast.makeText(this, "Spell is already in your spellbook", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first row whose id matches, or null when none does.
     */
    private spellbookClass TraerSpellbookClassPorId(ArrayList<spellbookClass> mListaSpellbookClass,int idClase){
        for (spellbookClass i :mListaSpellbookClass){
            if (i.getId()==idClase){
                return i;
            }
        }
        return null;
    }

    /**
     * Turns each spellbook class into its class name by looking up ListaClases; ids with no match
     * are skipped, and an empty result returns null rather than an empty array.
     */
    private String[] TraerNombresClases(ArrayList<spellbookClass> mListaSpellbookClass){

        ArrayList<String> mLista=new ArrayList<>();

            for (int i=0;i<mListaSpellbookClass.size();i++){
                for (int j=0;j<ListaClases.size();j++){
                    if (ListaClases.get(j).getId()==mListaSpellbookClass.get(i).getClase()){
                        mLista.add(ListaClases.get(j).getName());
                        break;
                    }
                }
            }

        if (mLista.size()==0){
            return null;
        }else {
            String[] items = new String[mLista.size()];
            mLista.toArray(items);
            return items;
        }
    }

    /**
     * Class names joined by "/" with no trailing separator, such as "Wizard/Cleric"; returns an
     * empty string when no class resolves. Needs the spellbook's class list loaded first.
     */
    private String ObtenerDescripcionSubclase(spellbook mSpellbook){
        String clases="";

            for (spellbookClass i : mSpellbook.getListaClases()){
                for (clase j: ListaClases){
                    if (i.getClase()==j.getId()){

                        if (clases.length()>0){
                            clases+="/";
                        }
                        clases+=j.getName();

                    }
                }
            }

        return clases;
    }

    /**
     * Agrega las clases a un spellbook
     */
    private void AgregarClasesSpellbook(spellbook mSpellbook) {
        // Replaces the spellbook's class list with the database rows, then attaches to each row a
        // Clone of the matching class so the entries of ListaClases are not shared.
        mSpellbook.setListaClases(db.TraerClasesSpellbook(mSpellbook.getId()));

        for (spellbookClass i : mSpellbook.getListaClases()){
            for (clase j: ListaClases){
                if (i.getClase()==j.getId()){
                    i.setClaseObjeto(j.Clone());
                    break;
                }
            }
        }
    }

    /**Obtener descripcion de las clases*/
    private String ObtenerDescripcionClases(spell mSpell){

        // Each flag equal to 1 appends the name and ", "; the last two characters are cut at the
        // end, so Bard and Wizard give "Bard, Wizard" and no flags give "".
        String clases="";

        if (mSpell.getBard()==1){
            clases+="Bard, ";
        }
        if (mSpell.getCleric()==1){
            clases+="Cleric, ";
        }
        if (mSpell.getDruid()==1){
            clases+="Druid, ";
        }
        if (mSpell.getPaladin()==1){
            clases+="Paladin, ";
        }
        if (mSpell.getRanger()==1){
            clases+="Ranger, ";
        }
        if (mSpell.getSorcerer()==1){
            clases+="Sorcerer, ";
        }
        if (mSpell.getWarlock()==1){
            clases+="Warlock, ";
        }
        if (mSpell.getWizard()==1){
            clases+="Wizard, ";
        }

        return clases.length()>2? clases.substring(0,clases.length()-2) : clases;
    }

    // Method to check for a network connection
    private boolean checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when there is an active network that reports both connected and available.
        if ((info != null) && info.isConnected() && info.isAvailable()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The font size is saved on every stop; commit writes it synchronously.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("tamLetra", tamLetra);
        // Commit the edits!
        editor.commit();
    }

    public ArrayList<spell> SortSpellByLevel(ArrayList<spell> mArray){

        // Sorts the caller's list in place, then builds a new list with a header before each run
        // of equal level.
        Collections.sort(mArray, new OrdenarSpellPorLevel());

        ArrayList<spell> aux = new ArrayList<spell>();
        boolean diferente;
        int decremento=-1;

        for (int i=0;i<mArray.size();i++){
            String contenido=mArray.get(i).getName();

            int level=mArray.get(i).getLevel();

            if (i==0){
                diferente=true;
            }
            else {
                if (level!=mArray.get(i-1).getLevel())
                {
                    diferente=true;
                }else {
                    diferente=false;
                }
            }
            if (diferente==true){
                // Headers get ids -1, -2 and so on, and the separator flag set. Example: levels
                // [0, 0, 1] give [header -1 level 0, spell, spell, header -2 level 1, spell].
                aux.add(new spell(decremento,"","",mArray.get(i).getLevel(),"","","","","","","",0,1,1,1,1,1,1,1,1,"",diferente,"",false,false));
                decremento--;
            }
            aux.add(mArray.get(i));
        }

        return aux;
    }

    public ArrayList<spell> SortSpellByName(ArrayList<spell> mArray) {

        // Sorts the caller's list in place, then puts a one-letter header before each run of names
        // sharing a first character.
        Collections.sort(mArray, new OrdenarSpellPorNombre());

        ArrayList<spell> aux = new ArrayList<spell>();
        boolean diferente;
        int decremento=-1;

        for (int i=0;i<mArray.size();i++){
            String contenido=mArray.get(i).getName();
            //si es diferente  a la letra anterior insertar nuevo, ejemplo aaa  a ba b cde
            char[] mLetras=null;

            if (i==0){
                diferente=true;
                mLetras=contenido.toCharArray();
            }
            else {
                char[] mLetraAnterior = mArray.get(i-1).getName().toCharArray();
                mLetras=contenido.toCharArray();
                // Compares the exact first characters, so 'a' and 'A' start different groups, and
                // an empty name throws ArrayIndexOutOfBoundsException.
                if (mLetras[0]==mLetraAnterior[0])
                {
                    diferente=false;
                }else {
                    diferente=true;
                }
            }
            if (diferente==true){
                // Example: Acid, Aid, Bless give [header "A" id -1, Acid, Aid, header "B" id -2,
                // Bless].
                aux.add(new spell(decremento,String.valueOf(mLetras[0]),"",0,"","","","","","","",0,1,1,1,1,1,1,1,1,"",diferente,"",false,false));
                decremento--;
            }
            aux.add(mArray.get(i));
        }

        return aux;
    }



    /**
     * Page listener that only remembers the last selected position for getCurrentPage, which
     * returns 0 before any page is selected.
     */
    public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private int currentPage;


        @Override
        public void onPageSelected(int position) {
            currentPage = position;

        }

        public final int getCurrentPage() {
            return currentPage;
        }



    }
}
