/*
 * Pager adapter for the spellbook tabs on top of CacheFragmentStatePagerAdapter. createItem builds
 * a new fragment for each requested page. The first three tabs get the same bundle of spellbook
 * data: class filter, id, level, subclass, color and a copy of the class list. The features tab
 * gets only the scroll offset. instantiateItem records each BaseFragment's tag by position so
 * getFragment can later find it through the FragmentManager. getItemPosition returns
 * POSITION_NONE, so every notifyDataSetChanged rebuilds all pages.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.belrador.db.spellbook;
import com.belrador.utils.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentPageAdapterSpellbooks extends CacheFragmentStatePagerAdapter {

        /**
         * getCount returns this length, 4, whether or not the prepared tab is shown.
         */
        public String TITLES[] = {"Prepared", "Spellbook", "All Spells","Features"};

        String claseSeleccionada;
        public int posicionTabFiltro;
        spellbook mSpellbook;
        boolean needPrepared=true;
        /**
         * Holds the fragment from the latest createItem call, replaced on each call; getFragment
         * falls back to it when no tag is recorded.
         */
        Fragment mFragment;

        boolean search;
        String textSearchString;

        /**
         * Sent as ARG_SCROLL_Y only when positive, so 0 or a negative value leaves the key out of
         * the arguments.
         */
        private int mScrollY;

        private Map<Integer, String> mFragmentTag;
        private FragmentManager mFragmentManager;

        public FragmentPageAdapterSpellbooks(FragmentManager fm, spellbook s, String claseSeleccionada, boolean search, String textSearchString) {
            super(fm);
            mSpellbook= s;
            this.claseSeleccionada= claseSeleccionada;
            this.search = search;
            this.textSearchString = textSearchString;

            mFragmentTag = new HashMap<Integer, String>();

            // Kept so getFragment can resolve recorded tags to fragments.
            mFragmentManager=fm;

            Configurar();

        }

        /**
         * Only fragments created after this call see the new value, since it is copied into their
         * arguments in createItem.
         */
        public void setScrollY(int scrollY) {
            mScrollY = scrollY;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        protected Fragment createItem(int position) {

            Fragment fragment = null;

            // Without the prepared tab, positions start at the spellbook tab.
            if (!needPrepared) {
                // For example, position 0 becomes 1 and builds FragmentTabSpellbook.
                position++;
            }

            switch (position) {
                case 0:
                    mFragment = new FragmentTabPrepared();
                    // "INICIANDO" is always true here, so each fragment built by this adapter
                    // starts with that flag set.
                    Bundle args = new Bundle();
                    args.putString("CLASE", claseSeleccionada);
                    args.putInt("CODIGO_SPELL_LIST",mSpellbook.getId());
                    args.putBoolean("INICIANDO",true);
                    args.putInt("LEVEL_PC",mSpellbook.getLevel());
                    args.putInt("CODIGO_SUBCLASE",mSpellbook.getSubClass());
                    args.putString("COLOR_SPELLCARD",mSpellbook.getColor());
                    // Each fragment gets its own clone of the list object, so replacing or
                    // reordering entries in one does not affect the spellbook's list or the other
                    // tabs.
                    args.putSerializable("LISTA_CLASES_SPELLBOOK",(ArrayList)mSpellbook.getListaClases().clone());


                    if(mScrollY>0)
                        args.putInt("ARG_SCROLL_Y", mScrollY);

                    mFragment.setArguments(args);
                    fragment = mFragment;

                    break;

                case 1:
                    mFragment = new FragmentTabSpellbook();
                    Bundle args1 = new Bundle();
                    args1.putString("CLASE",claseSeleccionada);
                    args1.putInt("CODIGO_SPELL_LIST",mSpellbook.getId());
                    args1.putBoolean("INICIANDO",true);
                    args1.putInt("LEVEL_PC",mSpellbook.getLevel());
                    args1.putInt("CODIGO_SUBCLASE",mSpellbook.getSubClass());
                    args1.putString("COLOR_SPELLCARD",mSpellbook.getColor());
                    args1.putSerializable("LISTA_CLASES_SPELLBOOK",(ArrayList)mSpellbook.getListaClases().clone());

                    if(mScrollY>0)
                        args1.putInt("ARG_SCROLL_Y", mScrollY);

                    mFragment.setArguments(args1);
                    fragment = mFragment;

                    break;

                case 2:
                    mFragment = new FragmentTabAllSpells();
                    Bundle args2 = new Bundle();
                    args2.putString("CLASE",claseSeleccionada);
                    args2.putInt("CODIGO_SPELL_LIST",mSpellbook.getId());
                    args2.putBoolean("INICIANDO",true);
                    args2.putInt("LEVEL_PC",mSpellbook.getLevel());
                    args2.putInt("CODIGO_SUBCLASE",mSpellbook.getSubClass());
                    args2.putString("COLOR_SPELLCARD",mSpellbook.getColor());
                    args2.putSerializable("LISTA_CLASES_SPELLBOOK",(ArrayList)mSpellbook.getListaClases().clone());


                    if(mScrollY>0)
                        args2.putInt("ARG_SCROLL_Y", mScrollY);

                    mFragment.setArguments(args2);
                    fragment = mFragment;

                    break;

                case 3:
                    // The features tab receives no spellbook data, only the optional scroll
                    // offset.
                    mFragment = new FrgTabFeature();

                    Bundle args3 = new Bundle();
                    if(mScrollY>0)
                        args3.putInt("ARG_SCROLL_Y", mScrollY);

                    mFragment.setArguments(args3);

                    fragment = mFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
            // The state adapter may hand back a fragment the FragmentManager restored instead of
            // calling createItem, so its tag is read here rather than assumed.
            Object obj = super.instantiateItem(container, position);
            // Only BaseFragment instances are recorded; any other page keeps no tag and
            // getFragment falls back to mFragment for it.
            if(obj instanceof BaseFragment) {
                BaseFragment f = (BaseFragment) obj;
                String tag = f.getTag();
                mFragmentTag.put(position, tag);
            }
            return obj;
    }

    /**
     * Looks up the tag recorded for the position; when none exists it returns mFragment, which is
     * the last page created and may belong to another position.
     */
    public Fragment getFragment(int position) {
        String tag = mFragmentTag.get(position);

        if(tag==null)
            return  mFragment;

        return mFragmentManager.findFragmentByTag(tag);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and recreate all fragments on
        // notifyDataSetChanged, so new arguments take effect.
        return POSITION_NONE;
    }

    private void Configurar() {
    }
    }
