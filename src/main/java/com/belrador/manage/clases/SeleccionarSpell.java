/*
 * Hosts the spell list fragment so the user can pick spells in one of two modes taken from the
 * intent's "TIPO" extra: "SPELL", where the selection also gets a bonus level, and "FEATURE",
 * where a single spell is attached. The selection and the chosen level live in static fields, so
 * the nested ActionMode callback, which only holds a Context, can fill them in. On "done" the
 * callback pulls the selection from the fragment. In FEATURE mode it finishes at once, and in
 * SPELL mode it first asks for a level in a NumberPicker dialog. Back, Up and both confirm paths
 * all end in Finalizar, which packs the result extras and closes the activity.
 */
package com.belrador.manage.clases;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrador.main.FrgAllSpells;
import com.spellsdd5.R;

import java.util.ArrayList;

public class SeleccionarSpell extends AppCompatActivity {

    FragmentManager fm;
    Fragment frg;
    /**
     * Mode string, either "SPELL" or "FEATURE"; it stays "SPELL" when the intent carries no
     * extras.
     */
    String tipo = "SPELL";
    private static final int CONTENT_VIEW_ID = 10101010;

    /**
     * This list is static, so it survives across instances of the activity. That lets the nested
     * callback replace it and lets Finalizar read whatever was last stored.
     */
    static ArrayList<Integer> ListaSpellSeleccionado = new ArrayList<>();
    /**
     * A one-element array acts as a mutable holder that the anonymous dialog listener can assign
     * into. The value -1 means no level has been picked.
     */
    static final int bonusLevelSelected[]= new int[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tipo = bundle.getString("TIPO");
        }
        // This is reset on every creation, so leaving before the level dialog is confirmed counts
        // as having no selection in SPELL mode.
        bonusLevelSelected[0]=-1;

        FragmentManager fragmentManager = getSupportFragmentManager();

        frg = new FrgAllSpells();
        Bundle bundle2 = new Bundle();
        switch (tipo) {
            case "SPELL":
                // Each mode clears the shared list here; "done" replaces it with the new selection.
                ListaSpellSeleccionado.clear();
                bundle2.putString("TIPO", "SPELL");
                getSupportActionBar().setTitle("Select spell");
                break;
            case "FEATURE":
                ListaSpellSeleccionado.clear();
                bundle2.putString("TIPO", "FEATURE");
                getSupportActionBar().setTitle("Attach spell");
                break;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        frg.setArguments(bundle2);
        // The fragment receives the same mode string as its "TIPO" argument, so it can adapt its
        // list to SPELL or FEATURE picking.
        fragmentManager.beginTransaction().replace(R.id.frmAllSpells, frg).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        ((FrgAllSpells) frg).OcultarButton();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                // The Up arrow goes through onBackPressed and therefore Finalizar, so a result is
                // always set before the activity closes.
                this.onBackPressed();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Finalizar();
    }

    public void Finalizar() {
        Intent returnIntent = new Intent();
        switch (tipo) {
            case "SPELL":
                // In SPELL mode, a selection without a level is discarded. Cancelling the level
                // dialog and then leaving therefore returns an empty list with NUEVO_BONUS_LEVEL
                // set to -1.
                if(bonusLevelSelected[0]==-1)
                    ListaSpellSeleccionado.clear();

                returnIntent.putIntegerArrayListExtra("LISTA_SPELLS_SELECCIONADOS", ListaSpellSeleccionado);
                returnIntent.putExtra("NUEVO_BONUS_LEVEL", bonusLevelSelected[0]);
                break;
            case "FEATURE":
                // FEATURE mode returns only the first selected id. With nothing selected, the
                // intent has no SPELL_SELECCIONADO extra.
                if (ListaSpellSeleccionado.size() > 0)
                    returnIntent.putExtra("SPELL_SELECCIONADO", ListaSpellSeleccionado.get(0));
                break;
        }
        // Result code 1 is used in both modes, even when nothing was chosen, so callers must
        // inspect the extras.
        setResult(1, returnIntent);
        finish();
    }

    /**
     * Every method of this callback casts ctx to SeleccionarSpell, so it must be created with that
     * activity as its context.
     */
    public static final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        Context ctx;

        public AnActionModeOfEpicProportions(Context context) {
            this.ctx = context;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The item is later matched by its title "done", so both places must use the same
            // text.
            menu.add("done").setIcon(R.drawable.ic_done_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
        String[] values;
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                if (item.getTitle().equals("done")) {
                    // This swaps the static reference to the fragment's own list rather than
                    // copying the entries.
                    ListaSpellSeleccionado = ((FrgAllSpells) (((SeleccionarSpell) ctx).frg)).TraerListaSpellSeleccionado();
                    switch (((SeleccionarSpell) ctx).tipo) {
                        case "FEATURE":
                            ((SeleccionarSpell) ctx).Finalizar();
                            break;
                        case "SPELL":
                            RelativeLayout largeLayout = new RelativeLayout(ctx);
                            final NumberPicker numberPicker = new NumberPicker(ctx);
                            values = new String[30];
                            for (int i = 0; i < values.length - 1; i++) {
                                values[i] = "" + i;
                            }
                            if (values.length > 0) {
                                // The picker allows values 1 through values.length, that is,
                                // levels 1 to 30.
                                numberPicker.setMinValue(1);
                                numberPicker.setMaxValue(values.length);
                                RelativeLayout.LayoutParams BackBut_params =
                                        new RelativeLayout.LayoutParams(50, 50);
                                RelativeLayout.LayoutParams centerNumberPicker_params =
                                        new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                                centerNumberPicker_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                largeLayout.setLayoutParams(BackBut_params);
                                largeLayout.addView(numberPicker, centerNumberPicker_params);

                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAlertDialogTheme);
                                builder.setTitle("Select what level you receive this spell as a bonus:");
                                builder.setView(largeLayout);
                                builder.setCancelable(true)
                                        .setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The level is stored before Finalizar runs so it is
                                                        // returned as NUEVO_BONUS_LEVEL. Cancel leaves it at
                                                        // -1, which drops the selection on exit.
                                                        bonusLevelSelected[0]= numberPicker.getValue();
                                                        ((SeleccionarSpell) ctx).Finalizar();
                                                    }
                                                })
                                        .setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            break;

                    }

                }
                // This returns true whether or not the title matched, and also when the catch
                // below swallows an exception.
                return true;
            }catch (Exception e){
                return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                // The fragment's selection is cleared only while its action-mode flag is set, and
                // any exception here is ignored.
                if (((FrgAllSpells) (((SeleccionarSpell) ctx).frg)).isActionModeShowing) {
                    ((FrgAllSpells) (((SeleccionarSpell) ctx).frg)).clearSeleccionSpells();
                }
            }catch (Exception e){

            }
        }

    }


}
