package com.norbetix.idid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;

import java.util.List;

import unnamed.NoteRegistry;
import unnamed.SpeechAlerter;

//Responsible for reading and playing notes
public class NotesPlayer extends BroadcastReceiver {
	//Constants
	private final static String TAG = NotesPlayer.class.getSimpleName();

	//Properties
	private static NotesPlayer instance = null;
	private boolean registered = false;
	private iDidService service = null;
	private MediaPlayer mediaPlayer = null;
	int index = 0;

	//Constructor
	protected NotesPlayer(iDidService service) {
		this.service = service;
		instance = this;
		registerReceiver();
	}

	//Returns the instance
	protected static NotesPlayer getInstance() {
		return NotesPlayer.instance;
	}

	//Called on receipt of broadcast intents
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("11.com.norbetix.idid.action.notes.canceled")) {
			//User has dismissed the notification. Abort playback.
			releasePlayer();
		}
	}

	//Called when application is exiting
	protected void destroy() {
		unregisterReceiver();
		releasePlayer();
		instance = null;
	}

	//Called at the beginning of playback, after user goes to a place that has notes
	protected void startPlayback() {
		index = 0;
		playNoteAt(0);
	}

	//Play the note located at the specified index
	private boolean playNoteAt(int index) {
		boolean played = false;
		try {
			if (NoteRegistry.getNotes() != null && index < NoteRegistry.getNotes().size()) {
				List<NoteInfo> notes = (List<NoteInfo>) NoteRegistry.getNotes();
				NoteInfo note = notes.get(index);
				playNote(note);
				played = true;
			} else {
				//Reached the end or no notes to read out.
				this.index = 0;	//Reset the index for future playback.
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return played;
	}

	//Plays an individual note.
	private void playNote(NoteInfo note) {
		if(note != null && note.getAutoPlay()) {
			try {
				if (note.getAudioFilePath() == null || note.getAudioFilePath().isEmpty()) {
					SpeechAlerter.getInstance().speak(note.getText());

					//Increment the global index pointer and play the next note.
					index++;
					playNoteAt(index);
				} else {
					//Play the audio note.
					if (mediaPlayer != null) {
						//Stop and release the currently playing media player instance.
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.release();
					}

					//Play the audio note.
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(note.getAudioFilePath());
					mediaPlayer.prepare();
					mediaPlayer.start();

					//Subscribe to the media player completion event.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							//Increment the global index pointer and play the next note.
							index++;
							playNoteAt(index);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				//Skip the note that could not be played and continue with the next one.
				index++;
				playNoteAt(index);
			}
		} else {
			//Increment the global index pointer and play the next note.
			index++;
			playNoteAt(index);
		}
	}

	//Register this object to receive broadcast intents
	private void registerReceiver() {
		if (!registered) {
			IntentFilter placeFilter = new IntentFilter("11.com.norbetix.idid.action.notes.canceled");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				service.registerReceiver(this, placeFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				service.registerReceiver(this, placeFilter);
			}
			registered = true;
		}
	}

	//Unregister this object from receiving broadcast intents
	private void unregisterReceiver() {
		if (registered) {
			service.unregisterReceiver(this);
			registered = false;
		}
	}

	//Release the media player instance
	private void releasePlayer() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
