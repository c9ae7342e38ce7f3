/*
 * Edits a smart note: it loads the note by id from NoteDatabase or creates a new one, fills the
 * form from the note or from intent extras, and on Done copies the widgets back and broadcasts the
 * note as JSON. Speech input and the Apply button both end in findPlaceTypes. That method searches
 * nearby venues on a background task and ticks the matching place-type boxes. The days list, the
 * place-type checkbox map and the textEdited flag are shared between listeners. loadNote must run
 * after every view is found, because it wires their listeners and may start a search.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.SpeechListener;
import unnamed.SpeechRecognition;
import unnamed.Md5Cache;
import unnamed.SharingManager;
import unnamed.NoteDatabase;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.SpeechAlerter;
import unnamed.IdidHelper;

public class SmartNotesActivity extends Activity {
	
	@SuppressWarnings("unused")
	private static final String TAG = SmartNotesActivity.class.getSimpleName();
	  
	private TextView textSharingWith;
	private CheckBox checkNotifySharing;
	private ViewGroup layoutFrom;
	private TextView textFrom;

	private ViewGroup layoutSharing;
	
	private Button buttonDone = null;
	private Button buttonPlay = null;
	private Button buttonMute = null;
	private EditText editNotes = null;

	private EditText editName = null;
	private ScrollView layoutScroll;
	private Button buttonApply;
	private Button buttonClear;
	private Button buttonSetDays = null;
    private CheckBox checkRaiseOnLeave = null;
    private CheckBox checkRaiseBeforeArrive = null;
    private CheckBox checkRaiseOnce = null;
    private Button buttonDelete;
    private Button buttonShare;
    private CheckBox checkDontAutoPlay = null;

    private CheckBox checkDisable = null;
    
    /**
     * Holds the chosen days exactly as the label text shown on the day checkboxes; the capacity
     * matches the nine choices built in buildDaysView.
     */
    private List<String> days = new ArrayList<String>(9);
    
    /**
     * Starts true and turns false once the user touches the notes or name field, or once a
     * once-only note is disabled on exit; onBackPressed saves through Done only while it is false.
     */
    private boolean textEdited = true;
    
    /**
     * Maps each place-type key from PlaceFinder.TYPES to its checkbox; filled in loadNote and read
     * when saving and when search results are applied.
     */
    private Map<String, CheckBox> placeTypeBoxes = new HashMap<String, CheckBox>(PlaceFinder.TYPES.length);
    
    /**
     * The note being edited; set to null after a save or delete, just before the activity
     * finishes.
     */
    private NoteInfo note = null;
    
	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Asks for the soft keyboard to stay hidden when the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.smart_notes);
		editName = (EditText)findViewById(R.id.editName);
		buttonDone = (Button)findViewById(R.id.buttonDone);
		buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonDelete = (Button)findViewById(R.id.buttonDelete);
		buttonClear = (Button)findViewById(R.id.buttonClear);
		buttonApply = (Button)findViewById(R.id.buttonApply);
		this.checkRaiseOnLeave = (CheckBox)findViewById(R.id.checkRaiseOnLeave);
		this.checkRaiseBeforeArrive = (CheckBox)findViewById(R.id.checkRaiseBeforeArrive);
		this.checkRaiseOnce = (CheckBox)findViewById(R.id.checkRaiseOnce);
		this.checkDisable = (CheckBox)findViewById(R.id.checkDisable);
        this.checkDontAutoPlay = (CheckBox)findViewById(R.id.checkDontAutoPlay);

		this.textSharingWith = (TextView)findViewById(R.id.textSharingWith);
		this.layoutSharing = (ViewGroup)findViewById(R.id.layoutSharing);
		this.checkNotifySharing = (CheckBox)findViewById(R.id.checkBoxNotifySharing);
		this.layoutFrom = (ViewGroup)findViewById(R.id.layoutFrom);
		this.textFrom = (TextView)findViewById(R.id.textFrom);
		
		this.layoutScroll = (ScrollView)findViewById(R.id.layoutScroll);
		editNotes = (EditText)findViewById(R.id.editTextNotes);
		buttonPlay = (Button)findViewById(R.id.buttonPlay);
		buttonMute = (Button)findViewById(R.id.buttonMute);
		this.buttonSetDays = (Button)findViewById(R.id.buttonSetDays);
		// Starts with no days; loadNote replaces the list when the note has stored days.
		this.days.clear();
		
		// loadNote needs every view above, since it wires their listeners and may run the place
		// search at its end.
		setupTouchListener();
		loadNote();
	}

	@Override		
	public void onBackPressed() {
		super.onBackPressed();
		// A running place search is cancelled so its result is not applied after leaving.
		if(this.placeTask != null && !this.placeTask.isCancelled()) {
			this.placeTask.cancel(true);
		}
		
		// A once-only note opened from its notification is disabled on the way out, and clearing
		// textEdited forces the save below so the change is kept.
		if(!note.isDisabled() && note.isRaiseOnce() && this.getIntent().getBooleanExtra("keyFromNotification", false)) {
			note.setDisabled(true);
			this.textEdited = false;
			Toast.makeText(this, R.string.textOnceOnlyNote, Toast.LENGTH_SHORT).show();
		}
		
		if(!this.textEdited) {
			// Saving goes through the Done button so the same checks apply; with empty notes
			// saveNote only shows a toast.
			this.buttonDone.performClick();
		}
			
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
        // Stop any speech recognition in progress
		SpeechRecognition.getInstance().stopListening();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sharing section is refreshed here because onActivityResult may replace the sharing
		// list, and it runs before onResume when this activity returns to the front.
		if(this.note != null) {
			if(this.note.getSharedWith() != null && !this.note.getSharedWith().isEmpty()) {
				this.layoutSharing.setVisibility(View.VISIBLE);
				this.textSharingWith.setText(IdidHelper.joinCommaList(this.note.getSharedWith(), true));
			}
			else {
				this.layoutSharing.setVisibility(View.GONE);
			}
		}
	}
	  
	private void setupTouchListener() {
		// Touching the notes field cancels any recognition and restores the idle buttons;
		// returning false lets the EditText still handle the touch normally.
		editNotes.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SmartNotesActivity.this.textEdited = false;
				SpeechRecognition.getInstance().cancel();
				SmartNotesActivity.this.setupPlayAndMute();
				return false;
			}
		});
		setupPlayAndMute();
	}
  
	/**
	 * Puts the controls in idle state: play is visible and applies the current text, and the mic
	 * button starts listening with speechListener.
	 */
	private void setupPlayAndMute() {
		buttonPlay.setVisibility(View.VISIBLE);
		buttonPlay.setEnabled(true);
		buttonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SmartNotesActivity.this.submitText(SmartNotesActivity.this.editNotes.getText().toString());
			}
		});
    
		buttonMute.setBackgroundResource(R.drawable.mic_32);
		buttonMute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				SpeechRecognition.getInstance().startListening(speechListener);
			}
		});
	}
	
	/**
	 * Drives the mic button. onListening switches it to cancel mode; results and stop both return it
	 * to idle.
	 */
	private final SpeechListener speechListener = new SpeechListener() {
		@Override
		public void onListening() {
			editNotes.setText("");
			editNotes.setHint(getString(R.string.hintEnterNotes));
			resetSpeechUi();
		}
		@Override
		public void onResults(List<String> results, float[] scores) {
			if(results != null && !results.isEmpty() && scores.length > 0) {
				// A score of -1, or any score not above 0.8, is shown for review instead of
				// applied, so 0.8 itself goes to review while 0.85 is spoken back (when verbose)
				// and submitted.
				if(scores[0] == -1 || !(scores[0] > 0.8)) {
					showUnsureText(results.get(0));
				}
				else {
					if(iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
						SpeechAlerter.getInstance().speak(results.get(0));
					}
					submitText(results.get(0));
				}
			}
			setupPlayAndMute();
		}
		@Override
		public void onStopped() {
			setupPlayAndMute();
		}
	};
	
	/**
	 * Puts the controls in listening state: clears the notes, hides play and turns the mic into a
	 * mute button that cancels recognition and returns to idle.
	 */
	private void resetSpeechUi() {
		editNotes.setText("");
		editNotes.setHint(getString(R.string.hintEnterNotes));
    
		buttonPlay.setVisibility(View.GONE);
		buttonPlay.setEnabled(false);
		buttonPlay.setOnClickListener(null);
    
		buttonMute.setBackgroundResource(R.drawable.mute_32);
		buttonMute.setOnClickListener(new OnClickListener() {
			public void onClick(View aView) {
				SpeechRecognition.getInstance().cancel();
				setupPlayAndMute();
			}
		});
	}
  
	/**
	 * Speech and play both end here: the text is placed in the field and Apply runs the place-type
	 * search on it.
	 */
	private void submitText(String aString) {
		editNotes.setText(aString);
		this.buttonApply.performClick();
	}

	/**
	 * Places a low-confidence result in the field without applying it, so the user can check it
	 * and press play.
	 */
	private void showUnsureText(String aString) {
		if(iDidApplication.getInstance().getNotificationSettings().soundVerbose) {
			SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayNotSure));
			SpeechAlerter.getInstance().speak(iDidApplication.getInstance().getString(R.string.sayReviewAndPlay));
		}
		editNotes.setText(aString);
	}

	/**
	 * Clears the note's stored types as well as the boxes, so a later save rebuilds the list only
	 * from boxes checked again.
	 */
	private void clearPlaceTypes() {
		this.note.setPlaceTypes(null);
		for(CheckBox checkBoxType : this.placeTypeBoxes.values()) {
			checkBoxType.setChecked(false);
		}
	}
	
	/**
	 * Expects a launching intent: the note is created or loaded only inside that branch, and the
	 * extras read below come from it.
	 */
	private void loadNote() {
		Intent intent = this.getIntent();
		if(intent != null) {
			// Short-cut for existing note
			long noteId = intent.getLongExtra("keyNoteId", -1L);
			// -1 is the default when keyNoteId is absent and means a new note; an id that no
			// longer exists shows an error and finishes.
			if(noteId != -1L) {
				this.note = NoteDatabase.getInstance().getNoteById(noteId);
				if(this.note == null) {
					Toast.makeText(this, R.string.errorNoSuchNote, Toast.LENGTH_SHORT).show();
					this.finish();
				}
			}			

			// Otherwise, use a new note
			if(this.note == null) {
				this.note = new NoteInfo();
				this.note.setSmartNote(true);
				this.note.setFrom(SharingManager.getInstance().getEmail());
				
				// We must always have a valid global id
				String checksum = Md5Cache.getInstance().md5(SharingManager.getInstance().getEmail().concat(String.valueOf(System.currentTimeMillis())));
				// The id is the MD5 of the user's email joined with the current time in
				// milliseconds, so two notes one user makes in different milliseconds get
				// different ids; an empty checksum leaves the id unset.
				if(checksum != null && !checksum.isEmpty()) {
					this.note.setGlobalId(checksum);
				}
			}
		}
		
		// Now either load existing or set new extras
		if(this.note.getText() != null && !this.note.getText().isEmpty()) {
			this.editNotes.setText(this.note.getText());
		}
		else {
			// A note without text takes keySmartNoteText from the intent, so a caller can prefill
			// a new note; the name below follows the same rule.
			String text = intent.getStringExtra("keySmartNoteText");
			if(text != null && !text.isEmpty()) {
				this.editNotes.setText(text);
			}
		}
		
		// Touching the name marks the form as edited, like the notes field, so back will save it.
		this.editName.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SmartNotesActivity.this.textEdited = false;
				return false;
			}
		});
		
		if(this.note.getName() != null && !this.note.getName().isEmpty()) {
			this.editName.setText(this.note.getName());
		}
		else {
			String name = intent.getStringExtra("keySmartNoteName");
			if(name != null && !name.isEmpty()) {
				this.editName.setText(name);
			}
		}
		
    this.checkRaiseOnLeave.setChecked(this.note.getRaiseOnLeave());
    this.checkRaiseBeforeArrive.setChecked(this.note.getRaiseBeforeArrive());
    this.checkRaiseOnce.setChecked(this.note.isRaiseOnce());
    this.checkDisable.setChecked(this.note.isDisabled());
    // The checkbox is worded negatively, so it shows the inverse of the auto-play flag and
    // saveNote inverts it back.
    this.checkDontAutoPlay.setChecked(!this.note.getAutoPlay());

    this.buttonApply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aView) {
				findPlaceTypes();
			}
    });
    
    // One checkbox per place type is inflated into the grid, labelled from PlaceFinder labels and
    // tagged with its type key, which saveNote reads back.
    GridLayout gridLayout = (GridLayout)this.findViewById(R.id.layoutPlaceTypes);
    CheckBox checkBox = null;
    for(String type : PlaceFinder.TYPES) {
    	checkBox = (CheckBox)this.getLayoutInflater().inflate(R.layout.checkbox, gridLayout, false);
    	checkBox.setText(PlaceFinder.getInstance().labels.get(type));
    	checkBox.setTag(type);
    	gridLayout.addView(checkBox);
    	this.placeTypeBoxes.put(type, checkBox);
    }

    // Set all existing to checked
    if(this.note.getPlaceTypes() != null && !this.note.getPlaceTypes().isEmpty()) {
    	for(String checked : this.note.getPlaceTypes()) {
    		// Stored types with no matching checkbox are skipped.
    		checkBox = this.placeTypeBoxes.get(checked);
    		if(checkBox != null) {
    			checkBox.setChecked(true);
    		}
    	}
    }
    
    this.buttonDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aView) {
				SmartNotesActivity.this.saveNote();
			}
		});

    boolean hasFrom = false;
    // The From row appears only for notes whose sender differs from the current user.
    if(this.note.getFrom() != null && !this.note.getFrom().equals(SharingManager.getInstance().getEmail())) {
    	this.layoutFrom.setVisibility(View.VISIBLE);
    	this.textFrom.setText(this.note.getFrom());
    	hasFrom = true;
    }
    if(!hasFrom) {
    	this.layoutFrom.setVisibility(View.GONE);
    }

    if(this.note.getSharedWith() != null && !this.note.getSharedWith().isEmpty()) {
    	this.layoutSharing.setVisibility(View.VISIBLE);
    	this.textSharingWith.setText(IdidHelper.joinCommaList(this.note.getSharedWith(), true));
    }
    else {
    	this.layoutSharing.setVisibility(View.GONE);
    }
    this.checkNotifySharing = (CheckBox)this.findViewById(R.id.checkBoxNotifySharing);

    this.buttonShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aView) {
                // Sharing needs note text; with an empty field only an explanatory dialog is
                // shown.
                if(SmartNotesActivity.this.editNotes.getText().toString().isEmpty()) {
                	new AlertDialog.Builder(SmartNotesActivity.this)
                		.setIcon(R.drawable.ic_menu_friendslist)
                		.setTitle(R.string.titleNotes)
                		.setMessage(R.string.errorNoTextForSharingNote)
                		.setPositiveButton(R.string.actionOkay,
                				new DialogInterface.OnClickListener() {
                					@Override
                                    public void onClick(DialogInterface aDialog, int aWhich) {
                						aDialog.dismiss();
                					}
                				})
                			.create().show();
                    return;
                }
                
                IdidHelper.pickEmails(SmartNotesActivity.this, getString(R.string.textSelectEmailsForSharingPlaceNotes), SmartNotesActivity.this.note.getSharedWith(), false);
			}
		});

    this.buttonClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aView) {
				clearPlaceTypes();
			}
    });
    
    this.buttonDelete.setOnClickListener(new OnClickListener() {
    	@Override
    	public void onClick(View aView) {
    		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface aDialog, int aWhich) {
    				// Only the positive button acts; No falls through the switch and the dialog
    				// simply closes.
    				switch(aWhich) {
    					case DialogInterface.BUTTON_POSITIVE: {
				        	NoteDatabase.getInstance().deleteNote(SmartNotesActivity.this.note);
				        	SmartNotesActivity.this.note = null;
				        	Toast.makeText(SmartNotesActivity.this, R.string.textNoteDeleted, Toast.LENGTH_SHORT).show();
  			        		finish();
    						break;
    					}
    				}
    			}
    		};

    		new AlertDialog.Builder(SmartNotesActivity.this)
    			.setMessage(R.string.textConfirmDeleteNote)
    			.setTitle(R.string.titleSmartNotes)
    			.setIcon(R.drawable.ic_menu_friendslist)
    			.setPositiveButton(R.string.textYes, confirmListener)
    			.setNegativeButton(R.string.textNo, confirmListener)
    			.show();
    	}
    });
    
		if (this.note.getDay() != null && !this.note.getDay().isEmpty()) {
			// Days are stored as one string. joinCommaList with true builds the button label and
			// with false the stored form.
			this.days = IdidHelper.splitCommaList(this.note.getDay());
			// Stored days are split back into label text, so the dialog checkboxes, matched by
			// label, show them checked.
			this.buttonSetDays.setText(IdidHelper.joinCommaList(this.days, true));
    }

    this.buttonSetDays.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aView) {
		    SmartNotesActivity.this.showDaysDialog(SmartNotesActivity.this.buttonSetDays);
			}
    });

		// With keySmartNoteAutoSearch the place search starts at once, after all checkboxes exist
		// for it to tick.
		if(intent.getBooleanExtra("keySmartNoteAutoSearch", false)) {
			this.buttonApply.performClick();
		}
	}
	
	private void saveNote() {
    // Empty notes are refused with a toast and the screen stays open.
    if(this.editNotes.getText().toString().isEmpty()) {
  		Toast.makeText(this, R.string.errorNoNote, Toast.LENGTH_SHORT).show();
    }
    else {
      this.note.setText(this.editNotes.getText().toString());
      this.note.setName(this.editName.getText().toString());
      this.note.setRaiseOnLeave(this.checkRaiseOnLeave.isChecked());
      this.note.setRaiseBeforeArrive(this.checkRaiseBeforeArrive.isChecked());
      this.note.setRaiseOnce(this.checkRaiseOnce.isChecked());
      this.note.setDisabled(this.checkDisable.isChecked());
      this.note.setAutoPlay(!this.checkDontAutoPlay.isChecked());

			// With no days chosen, the note's day value is cleared.
			if (!days.isEmpty()) {
				this.note.setDay(IdidHelper.joinCommaList(this.days, false));
      }
      else {
				this.note.setDay("");
      }
      
    	// Type keys come from each checked box's tag, not its label.
    	Collection<String> attachedTypes = new ArrayList<String>(this.placeTypeBoxes.size());
    	for(CheckBox checkBoxType : this.placeTypeBoxes.values()) {
    		if(checkBoxType.isChecked()) {
    			attachedTypes.add((String)checkBoxType.getTag());
    		}
    	}
    	
    	// When nothing is checked only the attach flag is cleared; the note's existing type list
    	// is left as it was.
    	if(!attachedTypes.isEmpty()) {
    		this.note.setAttachNoteToTypes(true);
    		this.note.setPlaceTypes(attachedTypes);
    	}
    	else {
    		this.note.setAttachNoteToTypes(false);
    	}
      
      try {
      	// The note is handed on as JSON in a broadcast under keyPlaceNote and is not written here;
      	// a serialization failure is logged and the screen still closes.
      	String json = this.note.toJson();
      	if(json != null && !json.isEmpty()) {
	        Intent intent = new Intent("14.com.norbetix.idid.action.add.place.note");
	        intent.putExtra("keyPlaceNote", json);
	        this.sendBroadcast(intent);
      	}
      } catch(Exception e) {
      	e.printStackTrace();
      }

      // Inform target if needed
      if(this.checkNotifySharing.isChecked() && this.note.getFrom() != null && !this.note.getFrom().isEmpty()
      	&& this.note.getSharedWith() != null && !this.note.getSharedWith().isEmpty()) {
      	// Sent only when the notify box is checked and the note has both a sender and at least one
      	// recipient.
      	IdidHelper.sendSharingEmail(this, this.note.getFrom(), this.note.getSharedWith());
      }

      this.note = null;
      this.finish();
    }
	}
	
  /**
   * Shows the day picker as a borderless, cancelable dialog; the button label is refreshed only on
   * dismiss, to the joined day list, or to the default Set Days text when no day is chosen.
   */
  private void showDaysDialog(final Button aButton) {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.getWindow().setDimAmount(0.5f);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(this.buildDaysView(dialog, aButton));
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface aDialog) {
	  		if(!SmartNotesActivity.this.days.isEmpty()) {
	  			SmartNotesActivity.this.buttonSetDays.setText(IdidHelper.joinCommaList(SmartNotesActivity.this.days, true));
	  		}
	  		else {
	  			buttonSetDays.setText(iDidApplication.getInstance().getString(R.string.actionSetDays));
	  		}
			}
    });
    dialog.show();
  }

  /**
   * Builds a two-column grid of nine day checkboxes; each adds or removes its own label text in
   * days as it toggles, so days changes live while the dialog is open.
   */
  private View buildDaysView(final Dialog aDialog, final Button aButton) {
    GridLayout gridLayout = (GridLayout)this.getLayoutInflater().inflate(R.layout.grid_layout, (ViewGroup)this.findViewById(android.R.id.content), false);
    gridLayout.setColumnCount(2);
    
		String[] availableDays = new String[] {
				getString(R.string.textSundays),
				getString(R.string.textMondays),
				getString(R.string.textTuesdays),
				getString(R.string.textWednesdays),
				getString(R.string.textThursdays),
				getString(R.string.textFridays),
				getString(R.string.textSaturdays),
				getString(R.string.textWeekends),
				getString(R.string.textWeekdays)
		};
    
    CheckBox checkBox = null;
    for(String day : availableDays) {
    	checkBox = (CheckBox)this.getLayoutInflater().inflate(R.layout.checkbox, (ViewGroup)this.findViewById(android.R.id.content), false);
      checkBox.setText(day);
			// Matching is by exact label text, so stored days must use the same localized strings
			// to show as checked.
			if (days.contains(day)) {
      	checkBox.setChecked(true);
      }
      else {
      	checkBox.setChecked(false);
      }
      
      checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton aButtonView, boolean aIsChecked) {
					if(aIsChecked) {
		          		// The contains check keeps a label from being added twice.
		          		if (!SmartNotesActivity.this.days.contains(aButtonView.getText().toString())) {
							SmartNotesActivity.this.days.add(aButtonView.getText().toString());
			    		}
			    	}
				    else {
					    SmartNotesActivity.this.days.remove(aButtonView.getText().toString());
				    }
				}
    	});
      gridLayout.addView(checkBox);
    }
    
    return(gridLayout);
  }
  
  /**
   * Kept so onBackPressed and onDestroy can cancel a running search.
   */
  private AsyncTask<Void, Void, Collection<String>> placeTask = null;
  /**
   * Set in onPreExecute so onDestroy can dismiss a dialog still showing.
   */
  private ProgressDialog placeProgress = null;
  private void findPlaceTypes() {
  	// length counts the characters in the field, so any non-empty text starts a search.
  	if(this.editNotes.length() <= 0) {
  		Toast.makeText(this, R.string.errorNoNote, Toast.LENGTH_SHORT).show();
  	}
  	else {
      this.placeTask = new AsyncTask<Void, Void, Collection<String>>() {
    	  final ProgressDialog progressDialog = new ProgressDialog(SmartNotesActivity.this, AlertDialog.THEME_HOLO_DARK);
    	  
    	  @Override
    	  protected void onPreExecute() {
    		  super.onPreExecute();
      		progressDialog.setMessage(SmartNotesActivity.this.getString(R.string.textFindingPlaceTypes));
    		  SmartNotesActivity.this.placeProgress = progressDialog;
    		  progressDialog.show();
    	  }

    	  @Override
    	  protected Collection<String> doInBackground(Void... voids) {
    		  return this.searchTypes(voids);
    	  }

    	  @Override
    	  protected void onCancelled(Collection<String> result) {
    		  this.dismissProgress(result);
    	  }
    	  
    	  @Override
    	  protected void onPostExecute(Collection<String> result) {
    		  this.applyTypes(result);
    	  }
    	  
    	  // Collects every distinct tag of the venues found near the best known location for the
    	  // note's search terms, then narrows them with filterPlaceTypes.
    	  protected Collection<String> searchTypes(Void... voids) {
    		  Collection<String> types = new ArrayList<String>();
      		
      		// Find the venues in the surrounding area based on query
      		Collection<Venue> venues = PlaceFinder.searchPlaces(iDidService.getBestLocation(SmartNotesActivity.this), null, null,
      				PlaceFinder.getInstance().getSearchTerms(editNotes.getText().toString()),
      				8047, this, false, true);

    		  if(venues != null && !venues.isEmpty()) {
    			for(Venue venue : venues) {
    				if(venue.tags != null && !venue.tags.isEmpty()) {
    					for(String tag : venue.tags) {
    						if(!types.contains(tag)) {
    							types.add(tag);
    						}
    					}
    				}
    			}
    			// The cast holds because types is still the ArrayList built above.
    			types = PlaceFinder.getInstance().filterPlaceTypes((List<String>)types);
    		  }
    		  
    		  // When nothing is found, or filtering leaves nothing, two fixed types are returned,
    		  // so the search result is never empty.
    		  if(types.isEmpty()) {
    			  types.add("grocery_or_supermarket");
    			  types.add("shopping_mall");
    		  }
    		  
    		  return types;
    	  }
    	  
        // Runs on cancel: it only closes the progress dialog and leaves the checkboxes as they
        // were.
        protected void dismissProgress(Collection<String> result) {
		      super.onCancelled(result);
		      
		      if(this.progressDialog != null && this.progressDialog.isShowing()) {
		        this.progressDialog.dismiss();
		      }
        }
    	  
        // Ticks the box of each returned type and scrolls to the first one; boxes ticked before
        // stay ticked, since this only sets boxes and never clears them.
        protected void applyTypes(final Collection<String> venues) {
    			super.onPostExecute(venues);
		      if(this.progressDialog != null && this.progressDialog.isShowing()) {
		        this.progressDialog.dismiss();
		      }

		      CheckBox checkBoxType = null;
		      CheckBox checkBoxOffset = null;
    			if(venues != null && !venues.isEmpty()) {
    			  for(String checked : venues) {
    				  checkBoxType = SmartNotesActivity.this.placeTypeBoxes.get(checked);
    				  checkBoxType.setChecked(true);
    				  
    				  // Only the first type's box is kept as the scroll target.
    				  checkBoxOffset = (checkBoxOffset == null) ? SmartNotesActivity.this.placeTypeBoxes.get(checked) : checkBoxOffset;
    			  }
    			}
    			
    			if(checkBoxOffset != null) {
    				SmartNotesActivity.this.layoutScroll.smoothScrollTo(0, checkBoxOffset.getTop());
    			}
    	  }
    	}.execute();
  	}
  }

	@Override
	protected void onDestroy() {
		// The task is cancelled and its dialog closed before the window goes, so neither outlives
		// the activity.
		if(this.placeTask != null && !this.placeTask.isCancelled()) {
			this.placeTask.cancel(true);
		}
		if(this.placeProgress != null && this.placeProgress.isShowing()) {
			this.placeProgress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  
	  // Only an OK result for request code 1100 is used; it replaces the note's sharing list with
	  // the keySelectedEmails extra, which onResume then displays.
	  if(resultCode == Activity.RESULT_OK) {
	  	if(requestCode == 1100) {					
	  		this.note.setSharedWith(data.getStringArrayListExtra("keySelectedEmails"));
	  	}
	  }
	}
}
