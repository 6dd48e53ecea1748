/*
 * Dialog fragment for picking a class: newInstance stores a title resource id and a list of
 * classes in the fragment arguments, and onCreateDialog reads them back to build an AlertDialog
 * with an icon, that title and OK and CANCEL buttons.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.db.clase;
import com.spellsdd5.R;

import java.util.ArrayList;

public class AlertDialogFragmentClass extends DialogFragment {

    ArrayList<clase> mListaClases;

    /**
     * Static, so its value is shared by every instance of this dialog.
     */
    static int level_seleccionado;
    int clase_seleccionada;
    int subClase_seleccionada;

    TextView txtName;
    Spinner spnClass;
    Spinner spnSubClass;
    TextView txtSubClass;

    LinearLayout linlaySubclase;

    String[] mArraySubClases;

    public static AlertDialogFragmentClass newInstance(int title, ArrayList<clase> listaClases) {
        AlertDialogFragmentClass frag = new AlertDialogFragmentClass();
        // Arguments kept in a Bundle are restored by the framework when it recreates the fragment,
        // unlike constructor parameters.
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("LISTA_CLASS", listaClases);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        // Unchecked cast of the list stored by newInstance, so the dialog must be created through
        // that method.
        mListaClases = (ArrayList<clase>) getArguments().getSerializable("LISTA_CLASS");

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_school_white_36dp)
                .setTitle(title)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // Both handlers are empty; the dialog still closes on either button
                            // because AlertDialog dismisses itself after a button click.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                )
                .setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                )
                .create();
    }
}
