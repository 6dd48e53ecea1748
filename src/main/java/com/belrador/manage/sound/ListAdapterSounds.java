package com.belrador.manage.sound;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.spellsdd5.R;

import java.util.ArrayList;

// Clase para adaptar la lista de sonidos al listview (Usada en las librarías y al seleccionar los sonidos para una escena)
public class ListAdapterSounds extends BaseAdapter {

	// Valor para indicar si se va a mostrar los elementos para eliminar o para seleccionar
	public String type = "manage";
	// Variable para saber cuál es el elemento de la lista que fue seleccionado
	public int selectedPosition = -1;

	// Contexto de la Activity
	private Context context;
	/**
	 * The caller's list is stored as given. Icon and play changes on its items show up on the next
	 * getView.
	 */
	public ArrayList<sound> mListSound;
	// Vista que se está usando para reproducir o pausar al sonido
	public ImageView ivFlip;
	// Vista en la que se guarda el nombre de cada sonido en la vista de ManageSounds
	public TextView txtName;

	/**
	 * One pair of animations is shared by every row.
	 */
	Animation toMiddle;
	Animation fromMiddle;

	/// Inicialización del adaptador
	public ListAdapterSounds(ArrayList<sound> mListSound, Context context) {
		this.mListSound = mListSound;
		this.context = context;
		toMiddle = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		fromMiddle = AnimationUtils.loadAnimation(context, R.anim.from_middle);
	}

	// Cantidad de sonidos en la lista
	@Override
	public int getCount() {
		return mListSound.size();
	}


	@Override
	public Object getItem(int i) {
		// Every row returns null here and 0 from getItemId, so callers read mListSound directly.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	/////

	// A cada dato en el listview se le añade la vista que necesitan
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final sound mStringTitle = mListSound.get(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			// A view is inflated only when there is none to recycle. The holder kept in the tag
			// saves repeated lookups.
			convertView = mInflater.inflate(R.layout.row_sound, null);
			holder = new ViewHolder();

			holder.txtName = (TextView) convertView.findViewById(R.id.txtNameSound);
			holder.imgViewPlayPause = (ImageView) convertView.findViewById(R.id.imgViewPlayPause);
			holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDeleteSound);
			holder.txtCount = (LinearLayout) convertView.findViewById(R.id.sound_linlayCount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// si se termina de reproducir el sonido, se muestra el botón de pausa y el número inicial de reproducciones que se quiere realizar
		if(!mStringTitle.isPlay() && mStringTitle.getIcon().equals("pause")) {
			// The sound has stopped but the row still shows pause, so the icon is flipped back
			// with the animation.
			ivFlip = holder.imgViewPlayPause;
			holder.imgViewPlayPause.clearAnimation();

			setAnimListners(position);

			holder.imgViewPlayPause.startAnimation(toMiddle);
		}

		// muestra la textbox del número de reproducciones
		if(mStringTitle.getIcon().equals("pause")){
			holder.imgViewPlayPause.setImageResource(R.drawable.ic_pause_circle_filled_black_36dp);
			holder.txtCount.setVisibility(View.VISIBLE);
		}
		else if(mStringTitle.getIcon().equals("play")){
			holder.imgViewPlayPause.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
			holder.txtCount.setVisibility(View.GONE);
		}

		// Al seleccionar un sonido para añadir a una escena
		if(type.equals("select")){
			// se añaden los RadioButtons
			holder.btnDelete.setVisibility(View.GONE);
			RadioButton rbtBeforeAfter = (RadioButton) convertView.findViewById(R.id.sound_rbtSelect);
			rbtBeforeAfter.setVisibility(View.VISIBLE);
			// Only the row at selectedPosition is checked. The value -1 means none.
			rbtBeforeAfter.setChecked(position == selectedPosition);
			// The tag carries the row position, because the clicked view is all the listener
			// receives.
			rbtBeforeAfter.setTag(position);
			rbtBeforeAfter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition = ((Integer)v.getTag()).intValue();
					// This redraws every row so the previously checked button clears.
					notifyDataSetChanged();
					((ManageSounds) context).lastPositionSelected = position;
					((ManageSounds) context).ShowButtons();
				}
			});

			// se ajusta la vista del contador de reproducciones al tener visible los RadioButtons
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.txtCount.getLayoutParams();
			// Both rules are cleared before adding them, so a recycled row keeps a single anchor
			// to the radio button.
			params.removeRule(RelativeLayout.START_OF);
			params.removeRule(RelativeLayout.LEFT_OF);
			params.addRule(RelativeLayout.START_OF, rbtBeforeAfter.getId());
			params.addRule(RelativeLayout.LEFT_OF, rbtBeforeAfter.getId());
			holder.txtCount.setLayoutParams(params);
		}
		else{
			// Recycled rows may have had the radio button shown in select mode, so it is hidden
			// again.
			View unView = convertView.findViewById(R.id.sound_rbtSelect);
			unView.setVisibility(View.GONE);
		}

		// Asignación del nombre y configuración de los eventos de cada vista en lista
		holder.txtName.setText(ManageSounds.stripExtension(mStringTitle.getName()));

		// al presionar en el botón de play se cambia de icono, se ejecuta el sonido y se añade la cuanta regresiva
		holder.imgViewPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The shared animation listener swaps the icon on this view, so it must point at
				// the row just clicked.
				ivFlip = (ImageView) view;
				ivFlip.clearAnimation();

				// This has to be set before startAnimation so the end callback updates this row's
				// sound.
				setAnimListners(position);

				ivFlip.startAnimation(toMiddle);

				// The context must be a ManageSounds, or these casts fail.
				if(!mStringTitle.isPlay())
				{
					mStringTitle.setPlay(!mStringTitle.isPlay());

					// se ejecuta el sonido
					((ManageSounds)context).PlaySound(position);

				}else{
					// se detiene el sonido que se está reproduciendo
					((ManageSounds)context).StopPlaying(position);
				}

				// The icon still holds the old state here because the swap happens at animation
				// end. So "pause" means it was playing.
				if(mStringTitle.getIcon().equals("pause"))
					((ManageSounds)context).StopCountdown(position);
				else if(mStringTitle.getIcon().equals("play"))
					((ManageSounds)context).StartCountdown(position);

			}
		});

		// al presionar en el botón de eliminar se muestra un Dialog para confirmar
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogTheme);
				builder.setMessage("Are you sure to delete this sound?");
				builder.setCancelable(true);

				builder.setPositiveButton(
						"Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								((ManageSounds)context).RemoverSound(position);
							}
						});

				builder.setNegativeButton(
						"No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert11 = builder.create();
				alert11.show();
			}
		});

		// aplicar el efecto ripple al fondo de cada elemento de la lista
		convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ripple_effect_button_light));

		return convertView;
	}

	public void setAnimListners(final int position){
		// EVENTOS DEL LAS ANIMACIONES
		try {
			Animation.AnimationListener animationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					// Only toMiddle swaps the icon, between "pause" and "play". fromMiddle then
					// plays the second half.
					if (animation == toMiddle) {

						if (mListSound.get(position).getIcon().equals("pause")) {
							mListSound.get(position).setIcon("play");
							ivFlip.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
						} else {
							mListSound.get(position).setIcon("pause");
							ivFlip.setImageResource(R.drawable.ic_pause_circle_filled_black_36dp);
						}

						ivFlip.clearAnimation();
						ivFlip.startAnimation(fromMiddle);

						// This refreshes rows so the count box visibility matches the new icon.
						notifyDataSetChanged();
					} else {
						notifyDataSetChanged();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			};

			// This replaces the previous listener, so only the last position passed in is handled.
			toMiddle.setAnimationListener(animationListener);
		}catch (Exception e){}

	}

	// Indicar qué elementos se van a manejar con el listview para cada elemento de la lista
	static class ViewHolder {
		TextView txtName;
		ImageView imgViewPlayPause;
		ImageButton btnDelete;
		LinearLayout txtCount;
	}
}
