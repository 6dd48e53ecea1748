/*
 * Supplies the three tabs shown for a class: general info, class spells and features. Each tab
 * fragment is created on demand with the current class object in its arguments under CLASE_ACTUAL.
 * An initial position of 0 is added whenever the scroll recorded through setScrollY is above zero.
 * instantiateItem records each BaseFragment's tag by position so getFragment can later look the
 * fragment up through the fragment manager.
 */
package com.belrador.manage.clases;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.belrador.db.clase;
import com.belrador.utils.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class FrgPageAdapterClass extends CacheFragmentStatePagerAdapter
{
    /**
     * The order of these titles sets the tab positions 0 to 2 and the page count, and it must
     * match the cases in createItem.
     */
    public String TITLES[]= {"  General  ", "  Class spells  ", "  Features  "};
    /**
     * Passed only to the general tab, under the key CLASE.
     */
    int claseSeleccionada;
    FrgTabClass_General frgNewClass;
    FrgTabClass_Feature frgFragmentTabFeature;
    FrgTabClass_BonusSpell frgFragmentTabSpellsClass;
    private Map<Integer, String> mFragmentTag = new HashMap<Integer, String>();
    private FragmentManager mFragmentManager;
    public clase ClaseActual;
    /**
     * Only checked for being above zero.
     */
    private int mScrollY;

    public FrgPageAdapterClass(FragmentManager fm, clase clase)
    {
        super(fm);
        mFragmentManager = fm;
        ClaseActual = clase;
    }

    public void setScrollY(int scrollY) {
        mScrollY = scrollY;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    protected Fragment createItem(int position)
    {
        switch (position)
        {
            case 0:
                frgNewClass = new FrgTabClass_General();

                Bundle args = new Bundle();
                args.putInt("CLASE", claseSeleccionada);
                args.putSerializable("CLASE_ACTUAL", ClaseActual);

                // The key is added only after a scroll; otherwise the fragment gets no initial
                // position.
                if (mScrollY > 0) {
                    args.putInt("ARG_INITIAL_POSITION", 0);
                }

                frgNewClass.setArguments(args);

                return frgNewClass;
            case 1:
                frgFragmentTabSpellsClass =  new FrgTabClass_BonusSpell ();

                Bundle args2 = new Bundle();
                args2.putSerializable("CLASE_ACTUAL", ClaseActual);

                if (mScrollY > 0) {
                    args2.putInt("ARG_INITIAL_POSITION", 0);
                }

                frgFragmentTabSpellsClass.setArguments(args2);
                return frgFragmentTabSpellsClass;
            case 2:
                frgFragmentTabFeature = new FrgTabClass_Feature();

                Bundle args3 = new Bundle();
                args3.putSerializable("CLASE_ACTUAL", ClaseActual);

                if (mScrollY > 0) {
                    args3.putInt("ARG_INITIAL_POSITION", 0);
                }

                frgFragmentTabFeature.setArguments(args3);
                return frgFragmentTabFeature;
            // Not reached in normal paging, since getCount limits positions to 0 to 2.
            default:
                return null;
        }
    }

    @Override
    public int getCount(){
        return TITLES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        // Only fragments that are BaseFragment instances have their tag recorded.
        if (obj instanceof BaseFragment) {
            String tag = ((BaseFragment) obj).getTag();
            mFragmentTag.put(position, tag);
        }
        return obj;
    }

    /**
     * With no tag recorded for the position, this returns the last general tab created, whatever
     * position was asked for. That value is null if no general tab has been created yet.
     */
    public Fragment getFragment(int position) {
        String tag = mFragmentTag.get(position);
        if (tag == null) {
            return frgNewClass;
        }
        return mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called
        return POSITION_NONE;
    }
}
