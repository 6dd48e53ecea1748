package com.belrador.manage.sound;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrador.utils.Other.FileMedia;
import com.spellsdd5.R;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.io.FileUtils;

// Clase que permite la grabación de audio, nombrarlo y guardarlo como sonido en la librería
public class AddSound extends AppCompatActivity {

	// Declaración de vistas de la interfaz
	ImageButton btnRecord;
	/**
	 * Shown only after a recording exists; it always plays the file at AudioSavePathInDevice.
	 */
	ImageButton btnPlayLastRecordAudio;
	Button btnSave;
	Button btnDiscard;
	TextView txtCountDown;
	TextView txtMessageButton;

	MediaRecorder mediaRecorder;
	MediaPlayer mediaPlayer;
	public static final int RequestPermissionCode = 1;

	// Variable declarada para guardar la ruta del archivo temporal grabado
	String AudioSavePathInDevice = null;
	// Caracteres usados para generar un nombre random
	String RandomAudioFileName = "ABCDEFGHIJKLMNOP";
	// Path donde se guarda el audio que se quiere guardar
	public static String MY_PATH_AUDIO = "5th_Edition_Spellbook/Audio";

	/**
	 * Used only by CreateRandomAudioFileName.
	 */
	Random random;

	// Variable para definir si se está grabando o no
	boolean isRecord = false;
	// Variable para definir si se está reproduciendo el sonido grabado o no
	boolean isPlay = false;

	CountDownTimer mTimerRecord;
	CountDownTimer mTimerPlay;

	/**
	 * Seconds shown by the countdown. It is reset to 0 before each record or play start and in
	 * onFinish, so the display restarts from 1.
	 */
	int cnt = 0;

	Animation outAnimation;
	Animation inAnimation;

	LinearLayout LayoutButtons;

	// Creación de la Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_sound);

		// Referenciar vistas
		btnRecord = (ImageButton) findViewById(R.id.btnRecordSound);
		btnPlayLastRecordAudio = (ImageButton) findViewById(R.id.btnPlay);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnDiscard = (Button) findViewById(R.id.btnDiscard);
		txtCountDown = (TextView) findViewById(R.id.txtCountDown);
		txtMessageButton = findViewById(R.id.txtMessageButton);
		LayoutButtons = findViewById(R.id.linlay_buttonsSounds);

		// Descripción de los eventos de las vistas //

		// inicialización de las animaciones
		outAnimation = AnimationUtils.loadAnimation(this, R.anim.to_center);
		inAnimation = AnimationUtils.loadAnimation(this, R.anim.from_center);

		// inicialización del contador de timpo para grabar y para reproducir
		mTimerRecord = NewCountDown("record");
		mTimerPlay = NewCountDown("play");

		random = new Random();

		// mostrar button de go back
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// comenzar a grabar o parar de grabar el sonido
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (checkPermission()) {
					// Reset here so the first tick of a new recording shows 1.
					cnt = 0;

					if(!isRecord) {
						((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_36dp));

						// Every recording goes to the same cache file, so a new one overwrites the
						// last. Playback and GuardarArchivo both read this path.
						AudioSavePathInDevice =
								getExternalCacheDir().getAbsolutePath() + "/" +
										"mysound" + ".mp3";

						// Must run after the path is set, because the recorder takes its output
						// file from AudioSavePathInDevice.
						MediaRecorderReady();

						try {
							mediaRecorder.prepare();
							mediaRecorder.start();
							txtMessageButton.setText("Stop");

							// The timer caps a recording at ten seconds. Its onFinish stops the
							// recorder and flips isRecord itself.
							if(mTimerRecord != null)
								mTimerRecord.start();

						} catch (IllegalStateException | IOException e) {
							// A recorder that did not start is freed, and the button stays ready to record.
							e.printStackTrace();
							((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
							mediaRecorder.release();
							return;
						}

					}else{
						((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
						StopRecord();


						// Cancelled so onFinish does not call StopRecord a second time on a
						// recorder that is already stopped.
						if(mTimerRecord != null)
							mTimerRecord.cancel();
					}

					// Flipped after either branch, unless the recorder failed to start, so the next click
					// takes the other branch.
					isRecord = !isRecord;
				}
				else {
					requestPermission();
				}
			}
		});

		// descartar sonida grabada y volver a mostrar el boton de grabar
		btnDiscard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Discard only resets the views. The cache file stays until the next recording
				// overwrites it.
				btnPlayLastRecordAudio.setVisibility(View.GONE);
				btnRecord.setVisibility(View.VISIBLE);
				btnRecord.startAnimation(inAnimation);

				// Labels are re-anchored to the record button because the play button they were
				// attached to is now GONE.
				ActualizarPosicion(txtCountDown, btnRecord, "above");
				ActualizarPosicion(txtMessageButton, btnRecord, "below");

				txtMessageButton.setText("Record");

				LayoutButtons.setVisibility(View.GONE);
			}
		});

		// guardar sonido grabado
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// creación del dialog con el texbox para introducir el nombre a guardar
				final Dialog mDialog = new Dialog(AddSound.this, R.style.MyAlertDialogTheme);
				mDialog.setContentView(R.layout.dialog_sound);

				final EditText input = (EditText) mDialog.findViewById(R.id.txtName_sound);
				Button btnSave = (Button) mDialog.findViewById(R.id.btnSave_DialogSound);
				Button btnCancel = (Button) mDialog.findViewById(R.id.btnCancel_DialogSound);

				// al presionar guardar
				btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The typed name becomes the file name with ".mp3" appended. An empty name
						// gives a file called ".mp3".
						GuardarArchivo(input.getText().toString());
					}
				});

				// al cancelar
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mDialog.dismiss();
					}
				});

				mDialog.show();
			}
		});

		// reproducir audio grabado
		btnPlayLastRecordAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) throws IllegalArgumentException,
					SecurityException, IllegalStateException {

				// The record button stays hidden while playback controls are shown. Discard is the
				// way back to it.
				btnRecord.setVisibility(View.GONE);

				cnt = 0;

				if(!isPlay) {
					((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_white_36dp));
					mediaPlayer = new MediaPlayer();
					try {
						mediaPlayer.setDataSource(AudioSavePathInDevice);
						mediaPlayer.prepare();

						txtMessageButton.setText("Stop");

						if(mTimerPlay != null)
							mTimerPlay.start();

						// Playback can end without a click, so this flips isPlay and cancels the
						// timer to keep the next click consistent.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								StopPlaying();
								isPlay = !isPlay;

								if(mTimerPlay != null)
									mTimerPlay.cancel();
							}
						});
					} catch (IOException e) {
						// A player that cannot be prepared is freed, and the button stays ready to play.
						e.printStackTrace();
						((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_36dp));
						mediaPlayer.release();
						mediaPlayer = null;
						return;
					}

					mediaPlayer.start();
				}
				else{
					StopPlaying();

					if(mTimerPlay != null)
						mTimerPlay.cancel();
				}

				// Toggled after either branch, unless the player failed to prepare. Completion and
				// onFinish toggle it on their own paths.
				isPlay = !isPlay;
			}
		});
	}

	// Creación del CountDownTimer
	public CountDownTimer NewCountDown(String boton){
		// 10000 ms total with 1000 ms steps gives about ten ticks. Recording and playback share
		// the same ten-second cap.
		CountDownTimer timer = new CountDownTimer(10000, 1000){
			public void onTick(long millisUntilFinished){
				cnt++;
				long s = cnt;
				// With cnt = 7, day = 0, minute = 0 and second = 0, so the text is "0:00:07".
				// Within ten ticks only the last field changes.
				int day = (int) (s / 60);
				int minute = day / 60;
				int second = day % 60;

				// actualización del contador de tiempo para grabación
				txtCountDown.setText(String.format("%d:%02d:%02d", minute, second, s));
			}

			public void onFinish(){
				cnt = 0;

				// cuando termina Coutdown, se detiene la grabación
				if(boton.equals("record")) {
					btnRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
					isRecord = !isRecord;
					StopRecord();
				}
				else {
					StopPlaying();
					isPlay = !isPlay;
				}
			}
		};

		return timer;
	}

	// Metodo que para la grabación y configura las nuevas vistas que se muestra al parar
	public void StopRecord() {
		// Stopping right after the start throws, as nothing was captured: that take is dropped and
		// the record button stays. The recorder is freed either way.
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			txtMessageButton.setText("Record");
			txtCountDown.setText("");
			return;
		} finally {
			mediaRecorder.release();
		}

		btnRecord.setVisibility(View.GONE);

		txtMessageButton.setText("Play");
		txtCountDown.setText("");

		btnPlayLastRecordAudio.setVisibility(View.VISIBLE);
		btnPlayLastRecordAudio.startAnimation(inAnimation);

		ActualizarPosicion(txtCountDown, btnPlayLastRecordAudio, "above");
		ActualizarPosicion(txtMessageButton, btnPlayLastRecordAudio, "below");

		LayoutButtons.setVisibility(View.VISIBLE);
	}

	// metodo para actualizar la posición de las vistas
	private void ActualizarPosicion(View vistaPosicionar, View vistaReferencia, String direccion){
		// Any direction other than "above" places the view below.
		int alineado = RelativeLayout.BELOW;

		if(direccion.equals("above"))
			alineado = RelativeLayout.ABOVE;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vistaPosicionar.getLayoutParams();
		// The old anchor of the same kind is dropped first, so the view follows only the new
		// reference.
		params.removeRule(alineado);
		params.addRule(alineado, vistaReferencia.getId());
		vistaPosicionar.setLayoutParams(params);
	}

	// Metodo para detener la reproducción
	public void StopPlaying(){
		btnPlayLastRecordAudio.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_white_36dp));

		txtCountDown.setText("");
		txtMessageButton.setText("Play");

		if(mediaPlayer != null) {
			mediaPlayer.stop();
			// A released player cannot be reused, so a new one is created on every play click.
			mediaPlayer.release();
			mediaPlayer = null;

			// A fresh recorder is configured with the current path so a later recording can start.
			MediaRecorderReady();
		}
	}

	// Metodo para configurar el MediaRecorder con la configuración necesaria para grabar
	public void MediaRecorderReady(){
		// The previous recorder is freed before a new one takes its place.
		if(mediaRecorder != null)
			mediaRecorder.release();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mediaRecorder.setOutputFile(AudioSavePathInDevice);
	}

	// Crear un nombre random de la longitud indicada
	public String CreateRandomAudioFileName(int string){
		// The result has exactly the requested length, with each character picked from the sixteen
		// letters. A length of 0 gives an empty string.
		StringBuilder stringBuilder = new StringBuilder( string );
		int i = 0 ;
		while(i < string ) {
			stringBuilder.append(RandomAudioFileName.charAt(random.nextInt(RandomAudioFileName.length())));

			i++ ;
		}
		return stringBuilder.toString();
	}

	// Metodo utilizado para guardar el archivo desde la ruta cache a la librería del dispositivo
	private void GuardarArchivo(String nombre){
		// The public target folder has to exist before the copy.
		new FileMedia(this).createDirIfNotExists(MY_PATH_AUDIO);

		// archivo grabado en la ruta cache
		File unFile = new File(AudioSavePathInDevice);
		// Ruta destino del fichero a guardar
		String path = AudioSavePathInDevice.replace(getExternalCacheDir().getAbsolutePath(), Environment.getExternalStoragePublicDirectory(MY_PATH_AUDIO).getAbsolutePath());
		// The cache prefix is swapped for the public folder and the file name is then replaced.
		// For example, cache/mysound.mp3 with the name "Fire" becomes
		// 5th_Edition_Spellbook/Audio/Fire.mp3.
		final String destinationPath = path.substring(0, path.lastIndexOf("/") + 1) + nombre + ".mp3";

		// destino del fichero donde se guarda el sonido
		final File otherFile = new File(destinationPath);

		try {
			try {
				FileUtils.copyFile(unFile, otherFile);
			} catch (IOException e) {
				// A failed copy keeps the screen open, so the recording is not lost.
				e.printStackTrace();
				Toast.makeText(this, "The sound could not be saved", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// se registra el archivo guardado en la ruta destino con el escáner de medios
		try {

			// The activity finishes only once the scanner connects. Without that connection the
			// screen stays open.
			var client = new MediaScannerConnection.MediaScannerConnectionClient() {
				private MediaScannerConnection mMs;

				public void init() {
					mMs = new MediaScannerConnection(AddSound.this, this);
					mMs.connect();
				}

				public void onMediaScannerConnected() {
					File file = new File(destinationPath);
					// Scanning registers the new file so other apps listing media can see it.
					mMs.scanFile(file.getAbsolutePath(), null);
					mMs.disconnect();

					finish();
				}

				@Override
				public void onScanCompleted(String s, Uri uri) {

				}
			};

			client.init();
		} catch (Exception e) {
			try {
				// Used only if creating or connecting the scanner throws.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}catch(Exception e1) {}
		}
	}
	////////////////////////////////////////////////////////////

// Verificar permisos de grabación y escritura
	private void requestPermission() {
		// Both permissions are asked for together because checkPermission needs both before
		// recording can start.
		ActivityCompat.requestPermissions(AddSound.this, new
				String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, RequestPermissionCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RequestPermissionCode:
				if (grantResults.length > 0) {
					// Results come in the order of the requested array: index 0 is storage and
					// index 1 is the microphone.
					boolean StoragePermission = grantResults[0] ==
							PackageManager.PERMISSION_GRANTED;
					boolean RecordPermission = grantResults[1] ==
							PackageManager.PERMISSION_GRANTED;
				}
				break;
		}
	}

	public boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(getApplicationContext(),
				WRITE_EXTERNAL_STORAGE);
		int result1 = ContextCompat.checkSelfPermission(getApplicationContext(),
				RECORD_AUDIO);
		// A missing permission makes a record click only request permissions. Recording does not
		// start on that click.
		return result == PackageManager.PERMISSION_GRANTED &&
				result1 == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow goes through the same exit confirmation as the back key.
				onBackPressed();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Cuando hay ya un sonido grabado y se quiere salir, muestra un dialog para confirmar la salida
		if(txtMessageButton.getText().toString().toLowerCase().equals("play")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
			builder.setMessage("Are you sure to back? The sound will be discarded.");
			builder.setCancelable(true);

			builder.setPositiveButton(
					"Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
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

			// Playback is stopped while the confirmation is open.
			if(mediaPlayer != null) {
				boolean isPlaying = false;

				try {
					isPlaying = mediaPlayer.isPlaying();
				} catch (Exception e) {
					// If the player no longer answers isPlaying, the default back action runs.
					super.onBackPressed();
				}

				if(isPlaying) {
					StopPlaying();
					isPlay = !isPlay;

					if(mTimerPlay != null)
						mTimerPlay.cancel();
				}
			}
		}else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving while recording frees the microphone, and the timer no longer stops that recorder.
		if(mTimerRecord != null)
			mTimerRecord.cancel();
		if(mediaRecorder != null)
			mediaRecorder.release();
	}

}
