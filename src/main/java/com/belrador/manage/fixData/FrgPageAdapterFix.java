package com.belrador.manage.fixData;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.belrador.db.clase;
import com.belrador.manage.clases.FrgTabClass_BonusSpell;
import com.belrador.manage.clases.FrgTabClass_Feature;
import com.belrador.utils.BaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * This adapter provides the scrollable BaseFragments of the fix data tabs
 */
public class FrgPageAdapterFix extends CacheFragmentStatePagerAdapter {

    FrgTabClass_Feature frgFragmentTabFeature;
    FrgTabClass_BonusSpell frgFragmentTabSpellsClass;
    FrgTabFix_Spells frgNewClass;

    //Este array es el equivalente al PAGE_COUNT, indica el número de páginas y los títulos de las mismas
    public String TITLES[] = new String[] { " Class spells ", " Features "};

    private int mScrollY;

    private FragmentManager mFragmentManager;
    private Map<Integer, String> mFragmentTag;

    public clase ClaseActual;

    public FrgPageAdapterFix(FragmentManager fm) {
        super(fm);
        mFragmentTag = new HashMap<Integer, String>();
        mFragmentManager=fm;

        this.ClaseActual=new clase();
    }

    /**
     * Almaceno la posición del scroll, dependiento de este valor, mostraré o no el padding_top inicial
     * @param scrollY
     */
    public void setScrollY(int scrollY) {
        mScrollY = scrollY;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be below TITLES.length, or the array access throws.
        return (CharSequence) TITLES[position];
    }

    @Override
    protected Fragment createItem(int position) {
        Fragment f;


        switch (position) {
            case 0:
                frgNewClass =new FrgTabFix_Spells();
                Bundle argsTabOne = new Bundle();
                // ARG_INITIAL_POSITION is set only once the header has scrolled. Otherwise the key
                // is absent from the Bundle.
                if (mScrollY > 0) {
                    argsTabOne.putInt("ARG_INITIAL_POSITION", 0);
                }
                frgNewClass.setArguments(argsTabOne);

                return frgNewClass;

            case 1:
                frgFragmentTabFeature = new FrgTabClass_Feature();
                Bundle argsTabThree = new Bundle();
                argsTabThree.putSerializable("CLASE_ACTUAL",ClaseActual);
                if (mScrollY > 0) {
                    argsTabThree.putInt("ARG_INITIAL_POSITION",0);
                }
                frgFragmentTabFeature.setArguments(argsTabThree);

                return frgFragmentTabFeature;

            default:
                f = null;

        }


        return f;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag of each page is recorded so that getFragment can find the instance through the
        // FragmentManager, including one restored after recreation.
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof BaseFragment) {
            // record the fragment tag here.
            BaseFragment f = (BaseFragment) obj;
            String tag = f.getTag();
            mFragmentTag.put(position, tag);
        }
        return obj;
    }

    public Fragment getFragment(int position) {
        String tag = mFragmentTag.get(position);
        // Before any page has been instantiated at that position, the most recently created
        // FrgTabFix_Spells is returned, which may be null.
        if (tag == null)
            return frgNewClass;
        return mFragmentManager.findFragmentByTag(tag);
    }

    /**
     * Here we are overriding this method to notify a DataSetChanged event
     * if it has a Position none, meaning it has been changed.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and recreate every page instead of keeping
        // the existing fragments.
        return POSITION_NONE;
    }
}
