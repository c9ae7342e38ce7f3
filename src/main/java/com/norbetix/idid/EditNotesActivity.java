/*
 * An Android screen for editing one note tied to a place. On start it reads the note from
 * NoteDatabase by the id in the launching intent, or builds a new note from the intent's address,
 * coordinates and place extras. It then copies the note into the views and loads place details or
 * a location image on background tasks. Speech input switches the mic button between listen and
 * stop modes and writes recognized text into the notes field. On Done, saveNote copies the views
 * back into the note, broadcasts it as JSON, may send a sharing email, and closes the screen. The
 * shared state is the `note` field, which is nulled after a save or delete so that late background
 * callbacks do nothing, together with `selectedDays` and `doneClicked`.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.IdidHelper;
import unnamed.Md5Cache;
import unnamed.NoteDatabase;
import unnamed.PlaceDatabase;
import unnamed.PlaceFinder;
import unnamed.SharingManager;
import unnamed.SpeechAlerter;
import unnamed.SpeechListener;
import unnamed.SpeechRecognition;
import unnamed.Venue;

public class EditNotesActivity extends iDidBaseActivity {
	private static final String TAG = EditNotesActivity.class.getSimpleName();

	private ImageView photoThumb;
	private TextView placeNameText;
	private TextView placeAddressText;
	private CheckBox applyToNamesCheck;
	private CheckBox applyToTypesCheck;
	private CheckBox raiseOnLeaveCheck;
	private CheckBox raiseBeforeArriveCheck;
	private CheckBox raiseOnceCheck;
	private CheckBox disableCheck;
	private CheckBox dontAutoPlayCheck;
	private CheckBox notifySharingCheck;
	private TextView sharingWithText;
	private ViewGroup sharingLayout;
	private ViewGroup fromLayout;
	private TextView fromText;
	private EditText notesEdit = null;
	private Button playButton = null;
	private Button muteButton = null;
	private Button doneButton;
	private Button shareButton;
	private Button changePlaceButton;
	private Button deleteButton;
	private Button driveButton;
	private Button callButton;
	private Button setDaysButton;
	/**
	 * Holds day labels exactly as shown on the checkboxes built in buildDaysLayout, which are
	 * localized resource strings, and saveNote joins them into the note's day string. The capacity
	 * of 9 matches the nine day options offered.
	 */
	private List<String> selectedDays = new ArrayList<String>(9);
	
	/**
	 * Decides whether a back press saves the note. It starts true, so a note opened and left
	 * untouched is not saved. Touching the notes field, starting a share, or auto-disabling a
	 * once-only note sets it false, and the Done click sets it true again.
	 */
	private boolean doneClicked = true;
	
	/**
	 * Carries both results of loadPlaceDetails from the background thread to onPostExecute. Either
	 * field can stay null if the lookup or the decode fails.
	 */
	class PlaceLoadResult {
		Venue place;
		Drawable image;
	}
	
	/**
	 * Null until loadNote runs and set back to null by saveNote and delete. The onPostExecute of
	 * loadPlaceDetails checks it, so a lookup that finishes after the screen closed leaves the
	 * note alone.
	 */
	private NoteInfo note = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on open. Touching the notes field brings it up.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.edit_notes);
        
        photoThumb = (ImageView) findViewById(R.id.imagePhotoThumb);
        placeNameText = (TextView) findViewById(R.id.textPlaceName);
        placeAddressText = (TextView) findViewById(R.id.textPlaceAddress);
        doneButton = (Button) findViewById(R.id.buttonDone);
        shareButton = (Button) findViewById(R.id.buttonShare);
        changePlaceButton = (Button) findViewById(R.id.buttonChangePlace);
        deleteButton = (Button) findViewById(R.id.buttonDelete);
        driveButton = (Button) findViewById(R.id.buttonDrive);
        callButton = (Button) findViewById(R.id.buttonCall);
        // Stays hidden unless loadPlaceDetails finds a place with a phone number.
        callButton.setVisibility(View.GONE);
        applyToNamesCheck = (CheckBox) findViewById(R.id.checkApplyToNames);
        applyToTypesCheck = (CheckBox) findViewById(R.id.checkApplyToTypes);
        raiseOnLeaveCheck = (CheckBox) findViewById(R.id.checkRaiseOnLeave);
        raiseBeforeArriveCheck = (CheckBox) findViewById(R.id.checkRaiseBeforeArrive);
        raiseOnceCheck = (CheckBox) findViewById(R.id.checkRaiseOnce);
        disableCheck = (CheckBox) findViewById(R.id.checkDisable);
        dontAutoPlayCheck = (CheckBox) findViewById(R.id.checkDontAutoPlay);
        sharingWithText = (TextView) findViewById(R.id.textSharingWith);
        sharingLayout = (ViewGroup) findViewById(R.id.layoutSharing);
        notifySharingCheck = (CheckBox) findViewById(R.id.checkBoxNotifySharing);
        fromLayout = (ViewGroup) findViewById(R.id.layoutFrom);
        fromText = (TextView) findViewById(R.id.textFrom);
        notesEdit = (EditText) findViewById(R.id.editTextNotes);
        playButton = (Button) findViewById(R.id.buttonPlay);
        muteButton = (Button) findViewById(R.id.buttonMute);
        setDaysButton = (Button) findViewById(R.id.buttonSetDays);
        
        // Starts empty; bindNoteToViews refills it if the note already has a day string.
        selectedDays.clear();
        
        // Voice buttons are wired before loadNote, so they work even for a note with no bound
        // place.
        setupNotesInput();
        loadNote();
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onActivityResult when the email picker returns, so the sharing row shows the
		// merged sharedWith list on coming back.
		if(note != null) {
			if(note.getSharedWith() != null && !note.getSharedWith().isEmpty()) {
				sharingLayout.setVisibility(View.VISIBLE);
				sharingWithText.setText(IdidHelper.joinCommaList(note.getSharedWith(), true));
			} else {
				sharingLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void setupNotesInput() {
		// Typing by hand stops any speech capture, puts the buttons back in mic mode and marks the
		// note as unsaved. Returning false lets the EditText still handle the touch, for focus and
		// cursor placement.
		notesEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				doneClicked = false;
				SpeechRecognition.getInstance().stopListening();
                setupVoiceButtons();
				return false;
			}
		});
        
        setupVoiceButtons();
	}
	
	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// A once-only note opened from a notification is disabled on back. The checkbox is ticked
    	// as well because saveNote reads the disabled state from disableCheck; without it the save
    	// below would write the old value back.
    	if(!note.isDisabled() && note.isRaiseOnce() && getIntent().getBooleanExtra("keyFromNotification",false)) {
    		note.setDisabled(true);
    		disableCheck.setChecked(true);
    		doneClicked = false;
    		Toast.makeText(this, R.string.textOnceOnlyNote, Toast.LENGTH_SHORT).show();
    	}
    	// The simulated click runs saveNote, which also calls finish, so unsaved edits are kept on
    	// back.
    	if(!doneClicked)
    		doneButton.performClick();
    	finish();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops recognition when the screen loses focus, so results do not arrive for a hidden
		// screen.
		SpeechRecognition.getInstance().cancel();
	}

	/**
	 * Idle mode: play speaks the current text and mic starts listening with speechListener.
	 * setupMuteMode sets the opposite state, and each speech callback switches between the two.
	 */
	private void setupVoiceButtons() {
		playButton.setVisibility(View.VISIBLE);
		playButton.setEnabled(true);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!notesEdit.getText().toString().isEmpty()) {
					SpeechAlerter.getInstance().speak(notesEdit.getText().toString());
					setNotesText(notesEdit.getText().toString());
				}
			}
		});
        muteButton.setBackgroundResource(R.drawable.mic_32);
        muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        SpeechRecognition.getInstance().startListening(speechListener);
			}
		});	
	}
	
    /**
     * Recognition callbacks. onListening clears the field and enters mute mode. onResults fills
     * the field and returns to mic mode, as does onStopped.
     */
    private final SpeechListener speechListener = new SpeechListener() {
		@Override
		public void onResults(List<String> results, float[] confidence) {
        	if(results != null && !results.isEmpty() && confidence.length > 0) {
        		// Only the top result's score is checked. For example, 0.93 is accepted and
        		// optionally spoken back, while 0.6 goes to showUnsureText; either way the text
        		// lands in the field.
        		if(confidence[0] != -1f && confidence[0] > 0.8) {
        			if(iDidApplication.getInstance().getNotificationSettings().soundVerbose)
        				SpeechAlerter.getInstance().speak(results.get(0));
					setNotesText(results.get(0));
        		} else {
        			showUnsureText(results.get(0));
        		}
        	}
        	// Reached even with empty results, so the mic button is restored after every
        	// recognition round.
        	setupVoiceButtons();
		}
		@Override
		public void onListening() {
			notesEdit.setText("");
			notesEdit.setHint(getString(R.string.hintEnterNotes));
			setupMuteMode();
		}
		@Override
		public void onStopped() {
			setupVoiceButtons();
		}
    };
    
    /**
     * Clears the field while listening and hides play, since there is no text to speak. The mic
     * button turns into a stop button that ends capture and restores idle mode.
     */
    private void setupMuteMode() {
    	notesEdit.setText("");
    	notesEdit.setHint(getString(R.string.hintEnterNotes));
    	playButton.setVisibility(View.GONE);
    	playButton.setEnabled(false);
    	playButton.setOnClickListener(null);
        muteButton.setBackgroundResource(R.drawable.mute_32);
        muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        SpeechRecognition.getInstance().stopListening();
                setupVoiceButtons();
			}
		});	
    }
    
	private void setNotesText(String text) {
		notesEdit.setText(text);
	}
	
	/**
	 * Keeps the low-confidence text in the field so the user can correct it. The two spoken
	 * prompts play only when verbose sound is on.
	 */
	private void showUnsureText(String text) {
		if(iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
			SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayNotSure));
			SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayReview));
		}
		notesEdit.setText(text);
	}
	
	/**
	 * A missing keyNoteId extra yields -1, meaning a new note. finish() only schedules closing, so
	 * when the id is not found the method still goes on below, building a new note and binding it.
	 */
	private void loadNote() {
		if(note == null) {
			Intent startParams = getIntent();
			if(startParams != null) {
				long noteId = startParams.getLongExtra("keyNoteId", -1);
				if(noteId != -1) {
					note = NoteDatabase.getInstance().getNoteById(noteId);
					if(note == null) {
						Toast.makeText(this, R.string.errorNoSuchNote, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				if(note == null) {
					note = new NoteInfo();
					note.setAddress(startParams.getStringExtra("keyNoteAddress"));
					// Coordinates default to 0.0 when the extras are absent.
					note.setLocation(startParams.getDoubleExtra("keyNoteLatitude", 0.0d), startParams.getDoubleExtra("keyNoteLongitude", 0.0d));
					note.setPlaceName(startParams.getStringExtra("keyNotePlaceName"));
					note.setPlaceId(startParams.getStringExtra("keyPlaceId"));
					note.setFrom(SharingManager.getInstance().getEmail());
					// The global id is the MD5 of the user's email followed by the current time in
					// milliseconds. It is set only when the hash comes back non-empty.
					String md5 = Md5Cache.getInstance().md5(SharingManager.getInstance().getEmail().concat(String.valueOf(System.currentTimeMillis())));
					if(md5 != null && !md5.isEmpty()) {
						note.setGlobalId(md5);
					}
				}
			}
		}
		if(note != null) {
			bindNoteToViews();
		}
	}

	private void bindNoteToViews() {
        // A null id, or one starting with "iDid-", gets no place lookup. The apply-to-names and
        // apply-to-types options are hidden, and only a map image for the location or address is
        // loaded.
        if(note.getPlaceId() == null || note.getPlaceId().startsWith("iDid-")) {
        	applyToNamesCheck.setVisibility(View.GONE);
        	applyToTypesCheck.setVisibility(View.GONE);
        	loadNoteImage(note);
        } else {
        	loadPlaceDetails(note.getPlaceId());
        }
        
        if(note.getPlaceName() != null && !note.getPlaceName().isEmpty()) {
        	placeNameText.setVisibility(View.VISIBLE);
        	placeNameText.setText(note.getPlaceName());
        } else {
        	placeNameText.setVisibility(View.GONE);
        }
        
        if(note.getRaiseOnLeave()) {
        	raiseOnLeaveCheck.setChecked(true);
        } else {
        	raiseOnLeaveCheck.setChecked(false);
        }
        
        if(note.getRaiseBeforeArrive()) {
        	raiseBeforeArriveCheck.setChecked(true);
        } else {
        	raiseBeforeArriveCheck.setChecked(false);
        }
        
        if(note.isRaiseOnce()) {
        	raiseOnceCheck.setChecked(true);
        } else {
        	raiseOnceCheck.setChecked(false);
        }
        
        if(!note.getAutoPlay()) {
        	dontAutoPlayCheck.setChecked(true);
        } else {
        	dontAutoPlayCheck.setChecked(false);
        }
        
        if(note.isDisabled()) {
        	disableCheck.setChecked(true);
        } else {
        	disableCheck.setChecked(false);
        }
        
		if(note.getAddress() != null && !note.getAddress().isEmpty()) {
			placeAddressText.setText(note.getAddress());
		} else {
			// With no address, the coordinates are shown with up to six decimals and no trailing
			// zeros. For example, 40.712800 and -74.006000 show as "40.7128,-74.006".
			placeAddressText.setText(new DecimalFormat("#.######").format(note.getLocation().getLatitude()).concat(",").concat(new DecimalFormat("#.######").format(note.getLocation().getLongitude())));
		}
		boolean fromVisible = false;
		// The sender row appears only for notes whose sender email differs from the current
		// user's.
		if(note.getFrom() != null) {
			if(!note.getFrom().equals(SharingManager.getInstance().getEmail())) {
				fromLayout.setVisibility(View.VISIBLE);
				fromText.setText(note.getFrom());
				fromVisible = true;
			}
		}
		if(!fromVisible) {
			fromLayout.setVisibility(View.GONE);
		}
		// Empty text is not written, so the hint stays visible for a new note.
		if(note.getText() != null && !note.getText().isEmpty()) {
			notesEdit.setText(note.getText());
		}
		if(note.getSharedWith() != null && !note.getSharedWith().isEmpty()) {
			sharingLayout.setVisibility(View.VISIBLE);
			sharingWithText.setText(IdidHelper.joinCommaList(note.getSharedWith(), true));
		} else {
			sharingLayout.setVisibility(View.GONE);
		}
		// Listeners are set again on each call because onActivityResult calls this method again
		// after a place change.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote();
				doneClicked = true;
			}
		});
		changePlaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen place returns through onActivityResult, where a keyPlaceId result
				// under request code 2600 is applied.
				IdidHelper.openSelectPlace(EditNotesActivity.this,"");
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing needs note text, so an empty field only shows an explanation dialog.
				if(notesEdit.getText().toString().isEmpty()) {
					new AlertDialog.Builder(EditNotesActivity.this).setIcon(R.drawable.ic_menu_friendslist).setTitle(R.string.titleNotes).setMessage(R.string.errorNoTextForSharingNote).setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				} else {
					// Marks the note unsaved so that a back press after picking recipients saves
					// the new sharing list.
					doneClicked = false;
					IdidHelper.pickEmails(EditNotesActivity.this, getString(R.string.textSelectEmailsForSharingPlaceNotes), note.getSharedWith(), false);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener onDialog = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case Dialog.BUTTON_POSITIVE:
								// Nulling the note makes pending place lookups skip their view
								// updates, since onPostExecute returns early.
								NoteDatabase.getInstance().deleteNote(note);
								note = null;
								Toast.makeText(EditNotesActivity.this, R.string.textNoteDeleted, Toast.LENGTH_SHORT).show();
								finish();
								break;
							case Dialog.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				new AlertDialog.Builder(EditNotesActivity.this).setMessage(R.string.textConfirmDeleteNote).setTitle(R.string.titleEditNotes).setIcon(R.drawable.ic_menu_friendslist).setPositiveButton(R.string.textYes, onDialog).setNegativeButton(R.string.textNo, onDialog).show();
			}
		});
		driveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IdidHelper.navigateToLocation(EditNotesActivity.this, note.getLocation());
			}
		});
		// Replaces selectedDays with the list parsed from the stored string, so the dialog
		// pre-checks those labels.
		if(note.getDay() != null && !note.getDay().isEmpty()) {
			selectedDays = IdidHelper.splitCommaList(note.getDay());
			setDaysButton.setText(IdidHelper.joinCommaList(selectedDays, true));
		}
		setDaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDaysDialog(setDaysButton);
			}
		});
	}

	/**
	 * Copies every control into the note. This method does not write to NoteDatabase itself; the
	 * note leaves only through the broadcast below.
	 */
	private void saveNote() {
		note.setText(notesEdit.getText().toString());
		note.setAttachNoteToNames(applyToNamesCheck.isChecked());
        note.setAttachNoteToTypes(applyToTypesCheck.isChecked());
        if(note.getAttachNoteToTypes())
		    note.setPlaceTypes((List<String>) applyToTypesCheck.getTag());
		note.setRaiseOnLeave(raiseOnLeaveCheck.isChecked());
		note.setRaiseBeforeArrive(raiseBeforeArriveCheck.isChecked());
		note.setRaiseOnce(raiseOnceCheck.isChecked());
		note.setDisabled(disableCheck.isChecked());
		note.setAutoPlay(!dontAutoPlayCheck.isChecked());
		// With no days selected, the stored day string is cleared.
		if(!selectedDays.isEmpty()) {
			note.setDay(IdidHelper.joinCommaList(selectedDays, false));
		}
		else {
			note.setDay("");
		}
		// A note with empty text is not broadcast, so Done on a blank note sends nothing.
		// setPackage keeps the broadcast within this app, and serialization errors are only
		// logged.
		if(note.getText() != null && !note.getText().isEmpty()) {
			try {
				String jsonSerializedNote = note.toJson();
				if(jsonSerializedNote != null && !jsonSerializedNote.isEmpty()) {
					Intent notifyAddedNoteIntent = new Intent("14.com.norbetix.idid.action.add.place.note");
					notifyAddedNoteIntent.setPackage(getPackageName());
					notifyAddedNoteIntent.putExtra("keyPlaceNote", jsonSerializedNote);
					sendBroadcast(notifyAddedNoteIntent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The sharing email goes out only when requested and when both a sender and at least one
		// recipient exist.
		if(notifySharingCheck.isChecked() && note.getFrom() != null && !note.getFrom().isEmpty() && note.getSharedWith() != null && !note.getSharedWith().isEmpty()) {
			IdidHelper.sendSharingEmail(this, note.getFrom(), note.getSharedWith());
		}
		// Cleared before finish so that background callbacks still running see that the screen is
		// done.
		note = null;
		finish();
	}

	/**
	 * Checkbox changes write straight into selectedDays, so closing the dialog by tapping outside
	 * or pressing back keeps them. On dismiss the button shows the joined labels, or the default
	 * label when none are picked.
	 */
	private void showDaysDialog(Button btn) {
		final Dialog dialog = new Dialog(EditNotesActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().setDimAmount(0.5f);
		dialog.setCancelable(true);  
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(buildDaysLayout(dialog, btn));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!selectedDays.isEmpty())
					setDaysButton.setText(IdidHelper.joinCommaList(selectedDays, true));
				else
					setDaysButton.setText(iDidApplication.getInstance().getString(R.string.actionSetDays));
			}
		});
		dialog.show();
	}

	/**
	 * Builds a two-column grid of nine checkboxes: seven days plus weekends and weekdays. Each box
	 * is pre-checked when its label is already in selectedDays.
	 */
	private View buildDaysLayout(Dialog dialog, Button btn) {
		GridLayout layout = (GridLayout) getLayoutInflater().inflate(R.layout.grid_layout, (ViewGroup) findViewById(android.R.id.content), false);
		layout.setColumnCount(2);
		for(String day : new String[]{
			getString(R.string.textSundays),
			getString(R.string.textMondays),
			getString(R.string.textTuesdays),
			getString(R.string.textWednesdays),
			getString(R.string.textThursdays),
			getString(R.string.textFridays),
			getString(R.string.textSaturdays),
			getString(R.string.textWeekends),
			getString(R.string.textWeekdays)}) {
			CheckBox box = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox, (ViewGroup) findViewById(android.R.id.content), false);
			box.setText(day);
			if(selectedDays.contains(day))
				box.setChecked(true);
			else
				box.setChecked(false);
			box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						// The contains check stops duplicates, so ticking an already stored day
						// leaves the list at one entry.
						if(!selectedDays.contains(buttonView.getText().toString()))
							selectedDays.add(buttonView.getText().toString());
					} else {
						selectedDays.remove(buttonView.getText().toString());
					}
				}
			});
			layout.addView(box);
		}
		return layout;
	}
	
	/**
	 * Image source order: the place's own image bytes first, otherwise an image for its address.
	 * If the bytes will not decode, the cache entry for whichever source supplied them is removed
	 * so it can be fetched again. Any exception is logged and the partly filled result is still
	 * returned.
	 */
	private void loadPlaceDetails(final String placeId) {
		new AsyncTask<Void, Void, PlaceLoadResult>() {
			@Override
			protected PlaceLoadResult doInBackground(Void... params) {
				PlaceLoadResult result = new PlaceLoadResult();
				try {
					boolean shouldInvalidate = true;
					boolean shouldFetchFromServer = false;
					result.place = PlaceFinder.findPlaceById(placeId);
					
					byte[] imageData = null;
					if(result.place != null && result.place.imageData != null) {
						imageData = result.place.imageData;
					} else {
						imageData = PlaceFinder.getAddressImage(result.place.address);
						shouldInvalidate = false;
						shouldFetchFromServer = true;
					}
					if(imageData != null) {
						Bitmap placeImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
						if(placeImage != null) {
							result.image = new BitmapDrawable(getResources(), placeImage);
						} else {
							// Image data could not be decoded, drop it from its source
							if(shouldInvalidate)
								PlaceFinder.removeCachedImage(result.place.id);
							else if(shouldFetchFromServer)
								PlaceFinder.removeCachedAddressImage(result.place.address);
						}
					}
					
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(PlaceLoadResult result) {
				super.onPostExecute(result);
				// A null note means the note was saved or deleted while the lookup ran.
				if(note == null)
					return;
				if(result != null && result.image != null)
					photoThumb.setImageDrawable(result.image);
				else
					photoThumb.setImageResource(R.drawable.ic_menu_home_amber);
				// The place description is opened as a URI when the thumbnail is tapped, so the
				// tap is enabled only if it is non-empty.
				if(result != null && result.place != null) {
					if(result.place.description != null && !result.place.description.isEmpty()) {
						photoThumb.setEnabled(true);
						photoThumb.setTag(result.place);
						photoThumb.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Venue tag = (Venue) v.getTag();
								IdidHelper.openUri(EditNotesActivity.this, tag.description);
							}
						});
					}
				}
				// phoneNumber is what gets dialled, so the call button only appears when it is
				// present.
				if(result != null && result.place != null && result.place.phoneNumber != null && !result.place.phoneNumber.isEmpty()) {
					callButton.setEnabled(true);
					callButton.setVisibility(View.VISIBLE);
					callButton.setTag(result.place);
					callButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Venue tag = (Venue) v.getTag();
							IdidHelper.dialPhone(EditNotesActivity.this, tag.phoneNumber);
						}
					});
				} else {
					callButton.setEnabled(false);
					callButton.setVisibility(View.GONE);
				}
				if(result != null && result.place != null && result.place.name != null && !result.place.name.isEmpty()) {
					// The looked-up name overwrites the note's place name, and saveNote persists
					// it on Done.
					note.setPlaceName(result.place.name);
					placeNameText.setEnabled(true);
					placeNameText.setVisibility(View.VISIBLE);
					placeNameText.setText(result.place.name);
					placeNameText.setTag(result.place);
					placeNameText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Venue tag = (Venue) v.getTag();
							IdidHelper.openUri(EditNotesActivity.this, tag.description);
						}
					});
					applyToNamesCheck.setVisibility(View.VISIBLE);
					if(note.getAttachNoteToNames())
						applyToNamesCheck.setChecked(true);
					else
						applyToNamesCheck.setChecked(false);
					// The checkbox label joins two resource strings around the place name.
					String item1 = getString(R.string.textAttachNoteToNames);
					String item2 = note.getPlaceName();
					String item3 = getString(R.string.textPluralPeriod);
					applyToNamesCheck.setText(item1 + item2 + item3);
				} else {
					placeNameText.setVisibility(View.GONE);
					// Without a place name the option is hidden and also cleared in the note, so
					// saveNote stores false.
					note.setAttachNoteToNames(false);
					applyToNamesCheck.setChecked(false);
					applyToNamesCheck.setVisibility(View.GONE);
				}
				if(result != null && result.place != null) {
					// If the place has no tags, the types checkbox keeps whatever state
					// bindNoteToViews gave it.
					if(result.place.tags != null && !result.place.tags.isEmpty()) {
						Collection<String> types = PlaceFinder.getInstance().filterPlaceTypes(result.place.tags);
						if(types != null && !types.isEmpty()) {
							applyToTypesCheck.setTag(types);
							applyToTypesCheck.setVisibility(View.VISIBLE);
							if(note.getAttachNoteToTypes())
								applyToTypesCheck.setChecked(true);
							else
								applyToTypesCheck.setChecked(false);
						} else {
							applyToTypesCheck.setChecked(false);
							applyToTypesCheck.setVisibility(View.GONE);
						}
					}
				}
			}   
		}.execute();
	}

    /**
     * Used for notes with no looked-up place. The location image is preferred, with the address
     * image as the fallback, and undecodable bytes drop the matching cache entry. A null result
     * shows the default note icon.
     */
    private void loadNoteImage(final NoteInfo noteInfo) {
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                Drawable noteImage = null;
                try {
                    byte[] imageData = null;
                    Location noteLocation = noteInfo.getLocation();
                    if(noteLocation != null)
                        imageData = PlaceFinder.getLocationImage(noteLocation);
                    else
                        imageData = PlaceFinder.getAddressImage(noteInfo.getAddress());
                    if(imageData != null) {
                        Bitmap placeImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        if(placeImage != null) {
                            noteImage = new BitmapDrawable(getResources(), placeImage);
                        } else {
                            if(noteLocation != null)
                                PlaceFinder.removeCachedImage(noteLocation);
                            else
                                PlaceFinder.removeCachedAddressImage(noteInfo.getAddress());
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                return noteImage;
            }
            @Override
            protected void onPostExecute(Drawable result) {
                super.onPostExecute(result);
                if(result == null)
                    photoThumb.setImageResource(R.drawable.ic_menu_place_note_amber_75);
                else
                    photoThumb.setImageDrawable(result);
            }
        }.execute();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results change nothing.
		if(resultCode != Activity.RESULT_OK)
			return;
		if(requestCode == 1100) {
			ArrayList<String> checkedEmails = data.getStringArrayListExtra("keySelectedEmails");
			if(checkedEmails != null && !checkedEmails.isEmpty()) {
				// Picked emails are merged into the existing list without duplicates. For example,
				// [a, b] plus picked [b, c] gives [a, b, c]; onResume then shows the new list.
				Collection<String> sharedWith = note.getSharedWith();
				if(sharedWith == null)
					sharedWith = new ArrayList<String>();
				for(String email : checkedEmails) {
					if(!sharedWith.contains(email))
						sharedWith.add(email);
				}
				if(!sharedWith.isEmpty()) {
					note.setSharedWith(sharedWith);
				}
			}
		} else if(requestCode == 2600) {
			String selectedPlaceKey = data.getStringExtra("keyPlaceId");
			if(note != null && selectedPlaceKey != null && !selectedPlaceKey.isEmpty()) {
				// The picked place's address, coordinates, label and id replace the note's.
				// bindNoteToViews then starts a fresh details lookup for the new id.
				Venue selectedPlace = PlaceDatabase.getInstance().getPlaceByKey(selectedPlaceKey);
				if(selectedPlace != null) {
					note.setAddress(selectedPlace.getAddress());
					note.setLocation(selectedPlace.location.getLatitude(), selectedPlace.location.getLongitude());
					note.setPlaceName(selectedPlace.getLabel());
					note.setPlaceId(selectedPlace.id);
					bindNoteToViews();
				} else {
					Toast.makeText(this, R.string.errorUnableToUseSelectedPlace, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
