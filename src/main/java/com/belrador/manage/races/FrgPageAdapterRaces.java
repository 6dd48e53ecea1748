/*
 * Feeds a two-page pager for one race, a General page and a Features page, and gives each new page
 * fragment the race through its arguments. createItem builds each page. instantiateItem stores the
 * tag of each BaseFragment page by position, so getFragment can find that page again through the
 * FragmentManager. Returning POSITION_NONE makes the pager rebuild its pages after a data-set
 * change, so they pick up the current RaceActual.
 */
package com.belrador.manage.races;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.belrador.db.race;
import com.belrador.utils.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class FrgPageAdapterRaces extends CacheFragmentStatePagerAdapter {

    /**
     * The array index is the page index: 0 is General and 1 is Features. getCount uses its length,
     * so a third title would reach the default case of createItem and get a null page.
     */
    public String[] TITLES={"General","Features"};
    private Map<Integer, String> mFragmentTag = new HashMap<Integer, String>();
    private FragmentManager mFragmentManager;
    FrgTabRace_General frgNewRace;
    FrgTabRace_Feature frgFeatureRace;
    public race RaceActual;
    private int mScrollY;

    /**
     * Read only when a page is next created: any value above zero adds ARG_INITIAL_POSITION set to
     * 0 to that page's arguments.
     */
    public void setScrollY(int scrollY) {
        mScrollY = scrollY;
    }
    int claseSeleccionada;

    public FrgPageAdapterRaces(FragmentManager fm,race RaceActual) {
        super(fm);
        this.mFragmentManager=fm;
        this.RaceActual=RaceActual;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }



    @Override
    protected Fragment createItem(int position) {
        switch (position){
            case 0:
                frgNewRace = new FrgTabRace_General();
                Bundle argsEditar = new Bundle();
                argsEditar.putInt("RACE", claseSeleccionada);
                argsEditar.putSerializable("RACE_ACTUAL",RaceActual);
                if (mScrollY > 0) {
                    argsEditar.putInt("ARG_INITIAL_POSITION", 0);
                }
                frgNewRace.setArguments(argsEditar);
                return frgNewRace ;
            case 1:

                frgFeatureRace = new FrgTabRace_Feature();
                Bundle argsEditar2 = new Bundle();
                argsEditar2.putSerializable("RACE_ACTUAL",RaceActual);
                if (mScrollY > 0) {
                    argsEditar2.putInt(FrgTabRace_Feature.ARG_INITIAL_POSITION, 0);
                }
                frgFeatureRace.setArguments(argsEditar2);




                return frgFeatureRace;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Object ret = super.instantiateItem(container, position);
        if (ret instanceof BaseFragment) {
            final BaseFragment fragment = (BaseFragment) ret;
            final String tag = fragment.getTag();
            mFragmentTag.put(position, tag);
        }
        return ret;
    }


    /**
     * With no tag recorded for the position, this returns the last General page built, whatever
     * position was asked for.
     */
    public Fragment getFragment(int position) {
        String tag = mFragmentTag.get(position);
        if (tag == null) {
            return frgNewRace ;
        }
        return mFragmentManager.findFragmentByTag(tag);
    }

    /**
     * POSITION_NONE marks every existing page as no longer present, so a data-set change removes
     * and recreates them all through createItem.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
