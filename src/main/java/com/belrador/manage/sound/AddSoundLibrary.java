/*
 * Shows the add-sound-library screen by inflating its layout in onCreate, and the activity holds
 * no fields of its own.
 */
package com.belrador.manage.sound;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.spellsdd5.R;

public class AddSoundLibrary extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_sound_library);
	}

}
