/*
 * Shows one text label and one icon, both taken from the fragment's arguments bundle under the
 * ITEM_NAME and IMAGE_RESOURCE_ID keys, so callers must set these arguments before the fragment is
 * displayed.
 */
package com.belrador.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.spellsdd5.R;

public class FragmentOne extends Fragment {

    TextView tvItemName;
    ImageView ivIcon;

    public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";

    public FragmentOne() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_layout_one_prueba, container, false);
        ivIcon = (ImageView) rootView.findViewById(R.id.frag1_icon);
        tvItemName = (TextView) rootView.findViewById(R.id.frag1_text);


        // getArguments() is null if no bundle was set, and this line would then throw. A missing
        // IMAGE_RESOURCE_ID reads as 0, which getDrawable rejects with
        // Resources.NotFoundException.
        tvItemName.setText(getArguments().getString(ITEM_NAME));
        ivIcon.setImageDrawable(rootView.getResources().getDrawable(getArguments().getInt(IMAGE_RESOURCE_ID)));
        return rootView;
    }

}
