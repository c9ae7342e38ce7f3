/*
 * Builds a list of note rows by hand inside a ViewGroup, then fills in place details for them in
 * the background. On every resume, refreshNotes clears the rows and shows one of two sets. The
 * first is the NoteRegistry notes, shown once per intent that carries the notification flag. The
 * second is all NoteDatabase notes sorted by place name. showNotes creates the rows and starts an
 * AsyncTask that resolves a Venue per note and binds its thumbnail, link and call button. The task
 * and its progress dialog are kept in fields so onPause can cancel and dismiss them. A tip dialog
 * is offered on resume when TipPreferences allows it.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unnamed.IdidHelper;
import unnamed.SharingManager;
import unnamed.NoteDatabase;
import unnamed.NoteRegistry;
import unnamed.Venue;
import unnamed.PlaceFinder;
import unnamed.SpeechAlerter;
import unnamed.TipPreferences;

public class ListNotesActivity extends Activity {

	protected static final String TAG = ListNotesActivity.class.getSimpleName();

	/**
	 * Static, so it outlives this activity instance. showTipIfNeeded checks it so a second tip is
	 * not stacked over one that is still showing.
	 */
	private static Dialog tipDialog = null;
	
	/**
	 * The intent refreshNotes reads. onNewIntent replaces it, so the resume that follows a new
	 * intent sees that intent's extras.
	 */
	private Intent intent = null;
	/**
	 * Limits the empty-list alert to once per activity instance, even though refreshNotes runs on
	 * every resume.
	 */
	private boolean tipShown = false;
	private TextView tipView = null;
	/**
	 * Held so onPause can stop the place lookup. A later showNotes call overwrites it with the
	 * newest task.
	 */
	private AsyncTask<Void, Void, Map<String, Venue>> placeTask = null;
	private ProgressDialog placeDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_list);
		tipView = (TextView) findViewById(R.id.textTipSmartNotes);
		intent = getIntent();

		// Runs once per activity creation, not on each resume.
		SharingManager.getInstance().pollMessages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rows are rebuilt on every return to the foreground, so notes added or deleted
		// elsewhere appear without a restart.
		refreshNotes();
		showTipIfNeeded();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( placeTask != null ) {
			// cancel(false) lets a running doInBackground finish, but AsyncTask then calls
			// onCancelled instead of onPostExecute. The rows of a paused activity are therefore
			// not bound, and the progress dialog is closed there or just below.
			placeTask.cancel(false);
			placeTask = null;
		}
		if ( placeDialog != null && placeDialog.isShowing() ) {
			placeDialog.dismiss();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only this field is updated, not the activity's own intent. refreshNotes reads this
		// field, so it picks up the new extras.
		this.intent = intent;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notes, menu);
        
        return super.onCreateOptionsMenu(menu);
	}
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean wasHandled = true;
    	
    	// Returns false for unknown items so the menu system can keep looking for another handler.
    	switch ( item.getItemId() ) {
    		case R.id.item_show_map:
    			// REORDER_TO_FRONT brings an existing MapActivity forward instead of stacking a
    			// new one; openSmartNotes does the same for SmartNotesActivity.
    			Intent mapIntent = new Intent(this, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivity(mapIntent);
    			break;
    		case R.id.item_add_smart_notes:
    			openSmartNotes();
    			break;
    		default:
				wasHandled = false;
				break;
    	}
		
    	return wasHandled;
    }
    
    private void openSmartNotes() {
		Intent startSmartNotes = new Intent(this, SmartNotesActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(startSmartNotes);
    }

	private void refreshNotes() {
		final ViewGroup notes = (ViewGroup) findViewById(R.id.layoutNotesList);
		// Clears the previous rows first. Without this, every resume would append a second copy of
		// the list.
		notes.removeAllViews();

		// With a null intent no rows, tip or alert are shown; the list is just left empty.
		if ( intent != null ) {
			Collection<NoteInfo> noteCollection = null;
			
			// Clearing the extra on the held Intent (below) means the next resume with this same
			// intent takes the database branch instead.
			boolean fromNotification = intent.getBooleanExtra("keyFromNotification", false);
			if ( fromNotification ) {
				// Only show the notified notes once for this intent
				intent.putExtra("keyFromNotification", false);
				
				noteCollection = NoteRegistry.getNotes();
			
				showNotifiedNotes(notes, noteCollection);
			} else {
				// Passes an ordering clause, so notes come back sorted by place name, ascending.
				noteCollection = NoteDatabase.getInstance().getNotesSortedBy("note_place_name ASC");
				
				// Null and empty results are treated alike. The tip text is shown, and the alert
				// appears only if tipShown is still false.
				if ( noteCollection == null || noteCollection.size() == 0 ) {
					tipView.setVisibility(View.VISIBLE);

					if ( ! tipShown ) {
						new AlertDialog.Builder(this)
							.setCancelable(true)
							.setIcon(R.drawable.ic_menu_friendslist)
							.setTitle(R.string.titleNotes)
							.setMessage(R.string.errorNoNotes)
							.setPositiveButton(R.string.actionOkay, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dlg, int which) {
									dlg.dismiss();
								}
							}).create().show();
						tipShown = true;
					}
				} else {
					tipView.setVisibility(View.GONE);
					showNotes(noteCollection, notes);
				}
			}
		}
	}

	private void showNotifiedNotes(final ViewGroup notes,
			Collection<NoteInfo> noteCollection) {
		// The notified branch only toggles the tip text and never shows the empty-list alert.
		if (noteCollection == null || noteCollection.isEmpty()) {
			tipView.setVisibility(View.VISIBLE);
		} else {
			tipView.setVisibility(View.GONE);
			showNotes(noteCollection, notes);
		}
	}
	
	private void showNotes(final Collection<NoteInfo> noteCollection,
			final ViewGroup notes) {
		// Rows are keyed by the note id as a string. resolvePlaces uses the same key, which lets
		// applyPlaces find the row for each Venue. If two notes share an id, the later row
		// replaces the earlier one in the map, and only it receives place details.
		final Map<String, ViewGroup> rowViews = new HashMap<String, ViewGroup>(noteCollection.size());
		
		for ( NoteInfo note: noteCollection ) {
			// createNoteRow also adds the row to the container, so rows appear in collection
			// order.
			ViewGroup noteRowView = createNoteRow(notes, note);
			rowViews.put(Long.toString(note.getId()), noteRowView);
		}
		
		loadPlaceDetails(rowViews, noteCollection);
	}
	
	private void loadPlaceDetails(final Map<String, ViewGroup> rowViews, final Collection<NoteInfo> noteCollection) {
		// Dismissed in applyPlaces after a normal run, or in onCancelled and onPause.
		final ProgressDialog progressDialog = new ProgressDialog(ListNotesActivity.this, ProgressDialog.THEME_HOLO_DARK);
		// Kept in a field so onPause can dismiss it if the task is still running when the activity
		// pauses.
		placeDialog = progressDialog;

		AsyncTask<Void, Void, Map<String, Venue>> myNotes = new AsyncTask<Void, Void, Map<String, Venue>>() {
			@Override	
			protected Map<String, Venue> doInBackground(Void... unused) {
				return resolvePlaces(unused);
			}
			
			@Override
			protected void onPostExecute(Map<String, Venue> places) {
				applyPlaces(places);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.setMessage(getString(R.string.textGettingPlaceDetails));
				progressDialog.show();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();

				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
			}
			
			
			protected Map<String, Venue> resolvePlaces(Void... unused) {
				Map<String, Venue> places = new HashMap<String, Venue>(noteCollection.size());
				
				for ( NoteInfo note: noteCollection ) {
					// Place lookup falls through three sources. It first looks the place up by the
					// stored place id. If that fails, it searches by address and location when the
					// address is non-empty. Otherwise it searches near the location when one
					// exists. If all of these fail, notePlace stays null.
					Venue notePlace = PlaceFinder.findPlaceById(note.getPlaceId());
					if ( notePlace == null ) {
						if ( note.getAddress() != null && ! note.getAddress().isEmpty() ) {
							notePlace = PlaceFinder.findPlace(null, note.getAddress(), note.getLocation());
						} else if ( note.getLocation() != null ) {
							notePlace = PlaceFinder.getInstance().lookupNearby(note.getLocation());
						}
					}
						
					// A null Venue is still stored, so every note gets an entry. bindPlaceDetails
					// handles null by leaving the thumbnail alone and disabling the link and call
					// button.
					places.put(Long.toString(note.getId()), notePlace);
				}
				
				return places;
			}
			
			protected void applyPlaces(Map<String, Venue> places) {
				super.onPostExecute(places);
				// An exception while binding ends the loop, so later rows keep their layout
				// defaults. It is printed rather than rethrown.
				try {
					if ( progressDialog != null && progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					
					for ( Map.Entry<String, Venue> entry: places.entrySet() ) {
						bindPlaceDetails(rowViews.get(entry.getKey()), entry.getValue());
					}
				} catch ( Exception x ) {
					x.printStackTrace();
				}
			}
		};
		
		placeTask = myNotes;
		myNotes.execute();
	}
	
	private ViewGroup createNoteRow(final ViewGroup notes, final NoteInfo note) {
		final int layout = R.layout.notes_row;
		// Inflated against the container for layout parameters but not attached. The row is added
		// explicitly at the end of this method, after all its views are set up.
		final LinearLayout noteRow = (LinearLayout) getLayoutInflater().inflate(layout, notes, false);
		// Click listeners read the note back from the view's tag rather than from the captured
		// variable.
		noteRow.setTag(note);
		noteRow.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				NoteInfo noteInfo = (NoteInfo)view.getTag();
				IdidHelper.openNoteActivity(ListNotesActivity.this, noteInfo.getId(), noteInfo.isSmartNote());
			}
		});
		
		TextView noteName = (TextView) noteRow.findViewById(R.id.textNoteName);
		// The place name view is only touched when the note has no name. With a name, the place
		// name keeps the visibility defined in the layout.
		if ( note.getName() != null && ! note.getName().isEmpty() ) {
			noteName.setVisibility(View.VISIBLE);
			noteName.setText(note.getName());
		} else {
			noteName.setVisibility(View.GONE);

			TextView placeName = (TextView) noteRow.findViewById(R.id.textPlaceName);
			if ( note.getPlaceName() != null && ! note.getPlaceName().isEmpty() ) {
				placeName.setVisibility(View.VISIBLE);
				placeName.setText(note.getPlaceName());
			} else {
				placeName.setVisibility(View.GONE);
			}
		}

		TextView placeAddress = (TextView) noteRow.findViewById(R.id.textPlaceAddress);
		if ( note.getAddress() != null && ! note.getAddress().isEmpty() ) {
			placeAddress.setVisibility(View.VISIBLE);
			placeAddress.setText(note.getAddress());
		} else {
			placeAddress.setVisibility(View.GONE);
		}
		
		Button driveButton = (Button) noteRow.findViewById(R.id.buttonDrive);
		// Requires a location with both coordinates non-zero. For example, latitude 0 with
		// longitude 10 hides the button.
		if ( note.getLocation() != null && note.getLocation().getLatitude()!=0 && note.getLocation().getLongitude()!=0 ) {
			driveButton.setVisibility(View.VISIBLE);
			driveButton.setTag(note);
			driveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					NoteInfo noteInfo = (NoteInfo)v.getTag();
					IdidHelper.navigateToLocation(ListNotesActivity.this, noteInfo.getLocation());
				}
			});
		} else {
			driveButton.setVisibility(View.GONE);
		}
		
		Button deleteButton = (Button) noteRow.findViewById(R.id.buttonDelete);
		deleteButton.setTag(note);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view5) {
				NoteInfo noteInfo = (NoteInfo)view5.getTag();
				// Deletes from the database and removes the row from the container at once. The
				// rowViews map and any running place task are left as they are.
				NoteDatabase.getInstance().deleteNote(noteInfo);
				notes.removeView(noteRow);
			}
		});
		
		Button playButton = (Button) noteRow.findViewById(R.id.buttonPlay);
		playButton.setTag(note);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				NoteInfo noteInfo = (NoteInfo)v.getTag();
				SpeechAlerter.getInstance().speak(noteInfo.getText());
			}
		});

		TextView noteTextView = (TextView) noteRow.findViewById(R.id.textNote);
		noteTextView.setTag(note);
		if ( note.getText()!=null && ! note.getText().isEmpty() ) {
			final int maxLength = 140;
			// Keeps at most the first 140 characters and always appends the ellipsis. A
			// 50-character note shows all 50 characters plus the ellipsis; a 300-character note
			// shows 140. Null or empty text leaves the layout's own text in place.
			String noteText = note.getText().substring(0, Math.min(maxLength, note.getText().length()));
			noteText = noteText.concat(getString(R.string.textElipses));
			noteTextView.setText(noteText);
		}
		noteTextView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				NoteInfo noteInfo = (NoteInfo)view.getTag();
				IdidHelper.openNoteActivity(ListNotesActivity.this, noteInfo.getId(), noteInfo.isSmartNote());
			}
		});
		
		TextView fromTextLabel = (TextView) noteRow.findViewById(R.id.textLabelFrom);
		TextView fromText = (TextView) noteRow.findViewById(R.id.textFrom);
		// The sender is shown only when it is non-null and differs, ignoring case, from this
		// account's email. Notes you wrote yourself hide both the label and the value.
		if ( note.getFrom()!=null && ! note.getFrom().equalsIgnoreCase(SharingManager.getInstance().getEmail()) ) {
			fromTextLabel.setVisibility(View.VISIBLE);
			fromText.setVisibility(View.VISIBLE);
			fromText.setText(note.getFrom());
		} else {
			fromTextLabel.setVisibility(View.GONE);
			fromText.setVisibility(View.GONE);
		}

		Button notesButton = (Button) noteRow.findViewById(R.id.buttonNotes);
		notesButton.setTag(note);
		notesButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				NoteInfo noteInfo = (NoteInfo)view.getTag();
				IdidHelper.openNoteActivity(ListNotesActivity.this, noteInfo.getId(), noteInfo.isSmartNote());
			}
		});
		
		notes.addView(noteRow);
		
		return noteRow;
	}

	private void bindPlaceDetails(final ViewGroup noteRow, final Venue place) {
		ImageView placeImageView = (ImageView) noteRow.findViewById(R.id.imagePhotoThumb);
		if ( place != null ) {
			// Only loads a thumbnail when a Venue was found; otherwise the row keeps the image
			// from its layout.
			IdidHelper.loadPlaceThumbnail(this, placeImageView, place, System.currentTimeMillis(), R.drawable.ic_menu_place_note_amber_75);
		}
		
		TextView placeLink = (TextView) noteRow.findViewById(R.id.textPlaceName);
		// The name works as a link only when the place has a non-empty website.
		if ( place != null && place.description != null && ! place.description.isEmpty() ) {
			// The Venue goes into the tag so the click handler can open its description with
			// IdidHelper.openUri.
			placeLink.setTag(place);
			placeLink.setEnabled(true);
			placeLink.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Venue foundPlace = (Venue) view.getTag();
					IdidHelper.openUri(ListNotesActivity.this, foundPlace.description);
				}
			});
		} else {
			placeLink.setEnabled(false);
		}
		
		Button callButton = (Button) noteRow.findViewById(R.id.buttonCall);
		// Shown only when a place with a non-empty phone number was found. Otherwise the button is
		// hidden as well as disabled.
		if ( place != null && place.phoneNumber != null && ! place.phoneNumber.isEmpty() ) {
			callButton.setEnabled(true);
			callButton.setVisibility(View.VISIBLE);
			callButton.setTag(place);
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Venue foundPlace = (Venue)view.getTag();
					IdidHelper.dialPhone(ListNotesActivity.this, foundPlace.phoneNumber);
				}
			});						
		} else {
			callButton.setEnabled(false);
			callButton.setVisibility(View.GONE);
		}
	}

	private void showTipIfNeeded() {
		// Skips the check entirely while the shared tip dialog is still on screen, so repeated
		// resumes do not open a duplicate.
		if ( tipDialog == null || ! tipDialog.isShowing() ) {
			// Uses tip id 2, the same id setupTipView writes when the checkbox changes.
			if ( TipPreferences.getInstance().shouldShowTip(2) ) {
				showTipDialog();
			}
		}
	}

	private void showTipDialog() {
		try {
			// Overrides back handling to call cancel after the default behaviour, so back closes
			// the tip as a cancel.
			tipDialog = new Dialog(this) {
				@Override
				public void onBackPressed() {
					super.onBackPressed();
					cancel();
				}
			};

			tipDialog.setTitle(R.string.titleTipSmartNotes);
			// The window is styled before setupTipView sets the content and before show. Any
			// failure in the setup is printed, and the tip simply does not appear.
			tipDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog);
			tipDialog.getWindow().setDimAmount(0.5F);
			tipDialog.setCancelable(true);
			setupTipView(tipDialog);
			tipDialog.show();
		} catch ( Exception x ) {
			x.printStackTrace();
		}
	}

	private void setupTipView(final Dialog dialog) {
		try {
			// The content root is passed only for layout parameters; the view is attached later by
			// dialog.setContentView.
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.tip_smart_notes, (ViewGroup) findViewById(android.R.id.content), false);
			
			final Button dismissButton = (Button) view.findViewById(R.id.buttonDismiss);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxTipDontShow);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override 
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box records false for tip 2 and closes the dialog through the
					// dismiss button's own handler. Unchecking records true.
					if ( isChecked ) {
						TipPreferences.getInstance().setTipShown(2, false);
						dismissButton.performClick();
					} else {
						TipPreferences.getInstance().setTipShown(2, true);
					}
				}
			});

			dialog.setContentView(view);
		} catch ( Exception x ) {
			x.printStackTrace();
		}
	}
}
