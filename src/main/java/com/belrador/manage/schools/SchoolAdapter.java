/*
 * Binds a list of school records to ListView rows, showing each name beside a round delete button.
 * Tapping the button opens a confirmation dialog; on "Yes" it passes the school and its row
 * position to the hosting manageSchools activity, which removes it from the database and from the
 * list. The adapter stores the caller's list reference itself, so the activity's additions,
 * renames and removals show up here once it calls notifyDataSetChanged. Each recycled row keeps a
 * ViewHolder in its tag.
 */
package com.belrador.manage.schools;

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

import com.belrador.db.school;
import com.belrador.db.spell;
import com.spellsdd5.R;

import java.util.ArrayList;

public class SchoolAdapter extends BaseAdapter{

	private Context context;
	/**
	 * List shared with the activity; its size is the row count, and row positions index straight
	 * into it.
	 */
	public ArrayList<school> mListSchools = new ArrayList<>();
	public int checkedCount = 0;
	boolean checked = true;
	public ImageView ivFlip;
	String sort;
	
	Animation animation1;
	Animation animation2;

	private static final int ITEM_VIEW_TYPE_REGULAR = 1;
	private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
	private static final int ITEM_VIEW_TYPE_COUNT = 2;
	
	/**
	 * The context must be a manageSchools activity, because the delete confirmation casts it to
	 * that type.
	 */
	public SchoolAdapter(ArrayList<school> Lista, Context con) {
		this.mListSchools = Lista;
		context = con;
		
		animation1 = AnimationUtils.loadAnimation(con, R.anim.to_middle);
	    animation2 = AnimationUtils.loadAnimation(con, R.anim.from_middle);
	}

	@Override
	public int getCount() {
		return mListSchools.size();
	}

	@Override
	public spell getItem(int arg0) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT; // Total number of types
	}
	
	@Override
	public boolean isEnabled(int pos) {
		return true; //SE PUEDE HACER CLICK EN LAS OPCIONES DEL LISTVIEW
	}
	
	/**
	 * Caches a row's child views so a recycled row skips findViewById on every bind.
	 */
	static class ViewHolder {
        TextView title;
        TextView abrev;
        ImageView imgView;
    }
	
	@Override
    public View getView(int position, View row, ViewGroup parent) {
		
        final school mSchool = mListSchools.get(position);
        
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		// Setup runs only for a newly inflated row: the subclass text is hidden, the relative
		// layout is stretched to match its parent, and the holder is stored in the tag that
		// recycled rows later read back.
		if (row == null) {
			
			row = inflater.inflate(R.layout.row_all_spell, null);
			
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView) row.findViewById(R.id.text);
			holder.abrev = (TextView) row.findViewById(R.id.txtlvl);
			holder.imgView = (ImageView) row.findViewById(R.id.imgView);
			row.findViewById(R.id.txtsubclass).setVisibility(View.GONE);
			
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
         	final RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.RelativeLayout01);
            rl.setLayoutParams(lp);
			
            row.setTag(holder);
		}
		
		
		ViewHolder mViewHolder = (ViewHolder) row.getTag();
		mViewHolder.title.setText( mSchool.getName() );
		// Hidden on every bind, since this row layout's level field has no use for schools.
		mViewHolder.abrev.setVisibility(View.GONE);
		
		mViewHolder.imgView.setTag(""+position);
		
		// A fresh listener is attached on each bind, capturing this bind's school and position, so
		// a recycled row's button always acts on the item it currently shows.
		mViewHolder.imgView.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View v) {
				
            	
				ivFlip = (ImageView) v;
				
				//DECLARO EL ALERT DIALOG Y SUS ELEMENTOS
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);
				
				//ESCRIBO EL MENSAJE
				builder.setMessage("Are you sure to delete this School?");
				builder.setCancelable(true);
				//LE PONGO UNBOTON POSITIVO Y UNO NEGATIVO
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						//SI SELECCIONO SI BORRA LA ESCUELA
						manageSchools creador = (manageSchools) context;
						// Throws ClassCastException if the adapter was built with any context
						// other than a manageSchools activity.
						creador.SchoolRemovido(mSchool, position);
					}
				});
				
				builder.setNegativeButton("No",  new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						//SI NO ELIMINO SOLO CANCELO EL DIALOG
						dialog.cancel();
					}
				});
				
				//MUESTRO EL DIALOG
				AlertDialog alert11 = builder.create();
				alert11.show();
				
            }
        });
		
		// Converts 10dp to pixels, rounded to nearest: density 2.0 gives 10*2+0.5 = 20.5, cast to
		// 20; density 1.5 gives 15.5, cast to 15.
		final float scale = context.getResources().getDisplayMetrics().density;
		final int padding = (int) (10 * scale + 0.5f);

		mViewHolder.imgView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_button));
		mViewHolder.imgView.setImageResource(R.drawable.ic_clear_white_48dp);
		mViewHolder.imgView.setPadding(padding, padding, padding, padding);
        
        // Set on every bind, so recycled rows never keep a different background.
        row.setBackgroundColor(context.getResources().getColor(R.color.list_selected));
 
        return row;
    }

	@Override
	public int getItemViewType(int position) {
		return ITEM_VIEW_TYPE_SEPARATOR;
	}
   
}
