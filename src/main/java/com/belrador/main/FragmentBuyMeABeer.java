package com.belrador.main;

import androidx.fragment.app.Fragment;

/**
 * Donation section. MainActivity only checks IsActive() to hide the search item while it is shown.
 */
public class FragmentBuyMeABeer extends Fragment {

    public FragmentBuyMeABeer() {

    }

    public boolean IsActive() {
        return true;
    }
}
