/*
 * Shows each stored book as a list row with its name, its abbreviation and a round delete button.
 * Tapping the button opens a confirmation dialog, and "Yes" hands the row's book and position to
 * the hosting manageBooks activity through BookRemovido. The adapter reads straight from the list
 * passed to its constructor, so changes the activity makes to that list appear after
 * notifyDataSetChanged. Rows reuse recycled views through a ViewHolder kept in each view's tag.
 */
package com.belrador.manage.books;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrador.db.book;
import com.belrador.db.spell;
import com.spellsdd5.R;

import java.util.ArrayList;

public class BookAdapter extends BaseAdapter
{
    /**
     * manageBooks passes its own ListaLibros here, so this is the same list object the activity
     * changes; getCount and getView read it directly.
     */
    public ArrayList<book> mListBooks;
    private Context context;
    String sort;
    public int checkedCount = 0;
    boolean checked = true;
    /**
     * Reassigned to the tapped image view on every delete-button click.
     */
    public ImageView ivFlip;

    Animation animation1, animation2;

    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    public BookAdapter(ArrayList<book> lstSpells, Context context)
    {
        this.mListBooks = lstSpells;
        this.context = context;

        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
    }

    @Override
    public spell getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getCount()
    {
        return mListBooks.size();
    }

    /**
     * Every position reports the same type, so all rows share a single pool of recycled views even
     * though two types are declared.
     */
    @Override
    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE_SEPARATOR;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup v)
    {
        final View view;
        final ViewHolder holder;
        // Captured as final so the delete listener below refers to the book this row shows at bind
        // time.
        final book mBook = mListBooks.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = convertView;
        if(view == null)
        {
            // Inflating with a null parent drops the root layout params from the XML, which is why
            // the RelativeLayout's params are set by hand just below.
            convertView = inflater.inflate(R.layout.row_all_spell, null);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.abrev = (TextView) convertView.findViewById(R.id.txtlvl);
            holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
            // The shared row layout's subclass label is hidden for book rows.
            convertView.findViewById(R.id.txtsubclass).setVisibility(View.GONE);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout01);
            rl.setLayoutParams(lp);

            // Later binds of this recycled view read the holder from the tag instead of calling
            // findViewById again.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(mBook.getName());
        holder.abrev.setText(mBook.getAbreviatura());

        holder.imgView.setTag(position+"");

        // A new listener replaces the old one on every bind, so a recycled row always deletes the
        // book it currently shows.
        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivFlip = (ImageView) v;

                AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);

                alert.setMessage("Are you sure to delete this book?");
                alert.setCancelable(true);
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // The cast needs the context to be a manageBooks activity, or a
                    // ClassCastException is thrown. The position is the one from bind time, so it
                    // must still match the book's index in the list.
                    public void onClick(DialogInterface dialog, int which) {

                        ((manageBooks)context).BookRemovido(mBook, position);
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert11 = alert.create();
                alert11.show();
            }
        });

        // Converts 10 dp to pixels, rounding to the nearest pixel. For example, density 2.0 gives
        // 20.5, which truncates to 20, and density 2.625 gives 26.75, which truncates to 26.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
        holder.imgView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_button));
        holder.imgView.setImageResource(R.drawable.ic_clear_white_48dp);
        holder.imgView.setPadding(padding, padding, padding, padding);

        // Every row gets the same background color; it does not depend on any selection.
        convertView.setBackgroundColor(context.getResources().getColor(R.color.list_selected));

        return convertView;
    }

    static class ViewHolder
    {
        TextView title;
        TextView abrev;
        ImageView imgView;
    }
}
