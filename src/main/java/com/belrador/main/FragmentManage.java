/*
 * Presents a menu of six tappable rows, each of which opens its own management screen.
 * onCreateView inflates the layout, finds each row by id and attaches a listener made by one of
 * the private factory methods. Each listener builds an explicit Intent for its target activity and
 * starts it. Five targets receive a "TIPO" string extra; the fix-data screen receives none.
 */
package com.belrador.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.belrador.manage.books.manageBooks;
import com.belrador.manage.clases.manageClases;
import com.belrador.manage.fixData.ActivityFix;
import com.belrador.manage.races.manageRaces;
import com.belrador.manage.schools.manageSchools;
import com.belrador.manage.sound.ManageSounds;
import com.spellsdd5.R;

public class FragmentManage extends Fragment {

    /**
     * The row views are kept as fields, but in the code here they are used only inside
     * onCreateView to attach listeners.
     */
    LinearLayout btnClases;
    LinearLayout btnRaces;
    LinearLayout btnBooks;
    LinearLayout btnSounds;
    LinearLayout btnSchools;
    LinearLayout btnFixData;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment after a
     * configuration change or process death.
     */
    public FragmentManage() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_manage, container, false);

        // findViewById returns null if an id is missing from fragment_manage, and the matching
        // setOnClickListener call below would then throw NullPointerException.
        btnClases = (LinearLayout) rootView.findViewById(R.id.btnManageClases);
        btnRaces = (LinearLayout) rootView.findViewById(R.id.btnManageRaces);
        btnBooks = (LinearLayout) rootView.findViewById(R.id.btnManageBooks);
        btnSounds = (LinearLayout) rootView.findViewById(R.id.btnManageSounds);
        btnSchools = (LinearLayout) rootView.findViewById(R.id.btnManageSchool);
        btnFixData = (LinearLayout) rootView.findViewById(R.id.btnFixData);

        btnClases.setOnClickListener(OnClickListenerBtnClases());
        btnRaces.setOnClickListener(OnClickListenerBtnRaces());
        btnBooks.setOnClickListener(OnClickListenerBtnBooks());
        btnSounds.setOnClickListener(OnClickListenerBtnSounds());
        btnSchools.setOnClickListener(OnClickListenerBtnSchools());
        btnFixData.setOnClickListener(OnClickListenerBtnFix());

        return rootView;
    }

    /**
     * Each factory returns a new anonymous listener. getActivity() is called at click time, so the
     * fragment must still be attached when the row is tapped.
     */
    private View.OnClickListener OnClickListenerBtnClases() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent Activity = new Intent(getActivity(), manageClases.class);
                // The started activity can read this value with getStringExtra("TIPO").
                Activity.putExtra("TIPO", "CLASES");
                startActivity(Activity);

            }
        };
    }

    private OnClickListener OnClickListenerBtnRaces() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent Activity = new Intent(getActivity(), manageRaces.class);
                Activity.putExtra("TIPO", "RACES");
                startActivity(Activity);

            }
        };
    }

    private OnClickListener OnClickListenerBtnBooks() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent Activity = new Intent(getActivity(), manageBooks.class);
                Activity.putExtra("TIPO", "RACES");
                startActivity(Activity);

            }
        };
    }

    private OnClickListener OnClickListenerBtnSounds() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent Activity = new Intent(getActivity(), ManageSounds.class);
                Activity.putExtra("TIPO", "RACES");
                startActivity(Activity);

            }
        };
    }

    private OnClickListener OnClickListenerBtnSchools() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent Activity = new Intent(getActivity(), manageSchools.class);
                Activity.putExtra("TIPO", "RACES");
                startActivity(Activity);

            }
        };
    }

    private OnClickListener OnClickListenerBtnFix() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {

                // No extras are added, so the fix-data activity gets a plain Intent.
                Intent Activity = new Intent(getActivity(), ActivityFix.class);
                startActivity(Activity);

            }
        };
    }

    /**
     * Returns true unconditionally and says nothing about the fragment's lifecycle state.
     */
    public boolean IsActive() {
        return true;
    }
}
