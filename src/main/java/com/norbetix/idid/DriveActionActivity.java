/*
 * Lets the user edit the actions run when driving starts and when it stops, held in a
 * DriveSettings object loaded from default SharedPreferences under "keyDriveActions" or built from
 * defaults. Each row (automations, call, text, email, note, settings) has an edit button; most
 * also have a delete button. An edit either opens a child activity or contact picker with a
 * request code and returns through onActivityResult, or opens an in-place message dialog. Every
 * handler changes the single driveActions field in place, and onResume redraws all rows from it;
 * nothing is handed on until Done passes driveActions to DriveActionManager.
 */
package com.norbetix.idid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.DriveSettings;
import unnamed.IdidHelper;
import unnamed.SharingManager;

/**
 * Start rows read and write driveActions.enableActions and stop rows read and write
 * driveActions.disableActions; the two halves are wired by parallel methods that differ only in
 * that target, their view ids and their request codes.
 */
public class DriveActionActivity extends iDidBaseActivity {
	private static final String TAG= DriveActionActivity.class.getSimpleName();
	/**
	 * Working copy edited in place by every click, dialog and result handler; onCreate replaces a
	 * null with the defaults before any view is wired.
	 */
	private DriveSettings driveActions= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, since every row and button is
		// looked up from it.
		setContentView(R.layout.drive_actions);

		/*** Main Layout ***/
		// Get Current Settings
		SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key yields null, which skips parsing and goes straight to the defaults below.
		String jsonSettings= pref.getString("keyDriveActions", null);
		if (jsonSettings != null) {
			try {
				// A parse failure is only printed; driveActions stays null, so the defaults below
				// are used instead of the unreadable stored JSON for this session.
				driveActions= DriveSettings.fromJson(jsonSettings);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (driveActions == null) {
			driveActions= DriveActionManager.createDefaultDriveActions();
		}
		
		/*** View layout ***/
		// Directions switch
		final Switch directionsSwitch= (Switch)findViewById(R.id.switchDirections);
		// Traffic switch
		final Switch trafficSwitch= (Switch)findViewById(R.id.switchTraffic);
		// The switches are read back only in the Done handler, so toggling them without pressing
		// Done leaves driveActions unchanged.
		directionsSwitch.setChecked(driveActions.isDirections());
		trafficSwitch.setChecked(driveActions.isTraffic());
		
		// Scroll buttons
		setupScrollButtons();

		// Stop buttons
		setupStopButtons();

		// Done button
		final Button doneButton= (Button)findViewById(R.id.buttonDone);
		// Done is the only path that hands driveActions on: it first copies both switch states
		// into it, then gives the whole object, with every row edited since onCreate, to
		// DriveActionManager, and then closes the screen.
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save settings
				driveActions.setDirections(directionsSwitch.isChecked());
				driveActions.setTraffic(trafficSwitch.isChecked());
				DriveActionManager.getInstance().setDriveActions(driveActions);
				finish(); // Quit
			}
		});
	}
	
	/**
	 * Back drops the edits: driveActions is not passed on, a toast says the actions were not
	 * saved, and the caller gets RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Toast.makeText(this, R.string.textActionsNotSaved, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * When a child activity or contact picker returns, onActivityResult runs before onResume, so
	 * this redraw already sees any values it stored; after onCreate it shows the initial state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshActionViews();
	}
	
	/**
	 * Redraws all twelve rows from driveActions. A row shows its summary and delete button when
	 * its field is non-null and non-empty, otherwise the matching "no ... set" text with the
	 * delete button hidden; settings rows have no delete button and are hidden instead when their
	 * summary is empty.
	 */
	private void refreshActionViews() {
		// Start
		// Auto Start
		final TextView autoStartView= (TextView)findViewById(R.id.textAutoStart);
		final Button autoStartDeleteButton= (Button)findViewById(R.id.buttonDeleteAutoStart);
		// Only the inner automations list is tested; the text view made VISIBLE here is not hidden
		// again by the else branch, which only changes its text.
		if (driveActions.enableActions.automations.automations != null && !driveActions.enableActions.automations.automations.isEmpty()) {
			autoStartView.setText(automationsSummary());
			autoStartView.setVisibility(View.VISIBLE);
			autoStartDeleteButton.setVisibility(View.VISIBLE);
		} else {
			autoStartView.setText(getString(R.string.textNoAutomationsSet));
			autoStartDeleteButton.setVisibility(View.GONE);
		}

		// Call Start
		final TextView callStartView= (TextView)findViewById(R.id.textCallStart);
		final Button callStartDeleteButton= (Button)findViewById(R.id.buttonDeleteCallStart);
		if (driveActions.enableActions.callNumber != null && !driveActions.enableActions.callNumber.isEmpty()) {
			// The contact is looked up again from the stored number on every redraw; if the lookup
			// returns null, neither branch runs and the row keeps whatever text and delete-button
			// state it had before.
			FriendInfo friendInfo= FriendInfo.populateFromPhoneNumber(this, driveActions.enableActions.callNumber);
			if (friendInfo != null) {
				callStartView.setText(callSummary(driveActions.enableActions, friendInfo));
				callStartDeleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			callStartView.setText(getString(R.string.textNoCallSet));
			callStartDeleteButton.setVisibility(View.GONE);
		}

		// Text Start
		final TextView textStartView= (TextView)findViewById(R.id.textTextStart);
		final Button textStartDeleteButton= (Button)findViewById(R.id.buttonDeleteTextStart);
		if (driveActions.enableActions.textNumber != null && !driveActions.enableActions.textNumber.isEmpty()) {
			FriendInfo friendInfo= FriendInfo.populateFromPhoneNumber(this, driveActions.enableActions.textNumber);
			if (friendInfo != null) {
				textStartView.setText(textSummary(driveActions.enableActions, friendInfo));
				textStartDeleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			textStartView.setText(getString(R.string.textNoTextSet));
			textStartDeleteButton.setVisibility(View.GONE);
		}

		// Email Start
		final TextView emailStartView= (TextView)findViewById(R.id.textEmailStart);
		final Button emailStartDeleteButton= (Button)findViewById(R.id.buttonDeleteEmailStart);
		if (driveActions.enableActions.emails != null && !driveActions.enableActions.emails.isEmpty()) {
	        // Emails are looked up without a Context, unlike phone numbers; a null result again
	        // leaves the row as it was.
	        FriendInfo friendInfo= FriendInfo.populateFromEmails(driveActions.enableActions.emails);
			if (friendInfo != null) {
				emailStartView.setText(emailSummary(driveActions.enableActions, friendInfo));
				emailStartDeleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			emailStartView.setText(getString(R.string.textNoEmailSet));
			emailStartDeleteButton.setVisibility(View.GONE);
		}

		// Note Start
		final TextView notesStartView= (TextView)findViewById(R.id.textNotesStart);
		final Button notesStartDeleteButton= (Button)findViewById(R.id.buttonDeleteNotesStart);
		if (driveActions.enableActions.notes != null && !driveActions.enableActions.notes.isEmpty()) {
			notesStartView.setText(notesSummary(driveActions.enableActions));
			notesStartDeleteButton.setVisibility(View.VISIBLE);
		} else {
			notesStartView.setText(getString(R.string.textNoNotesSet));
			notesStartDeleteButton.setVisibility(View.GONE);
		}
		
		// Settings Start
		final TextView settingsStartView= (TextView)findViewById(R.id.textSettingsStart);
		// Unlike the other rows, settings have no delete button; an empty summary hides the whole
		// row instead of showing placeholder text.
		if (!driveActions.enableActions.settings.getSummary().isEmpty()) {
			settingsStartView.setText(driveActions.enableActions.settings.getSummary());
			settingsStartView.setVisibility(View.VISIBLE);
		} else {
			settingsStartView.setVisibility(View.GONE);
		}

		// Stop
		// Auto Stop
		final TextView autoStopView = (TextView)findViewById(R.id.textAutoStop);
		final Button autoStopDeleteButton = (Button)findViewById(R.id.buttonDeleteAutoStop);
		// Same rules as the start automations row, read from disableActions.
		if (driveActions.disableActions.automations.automations != null && !driveActions.disableActions.automations.automations.isEmpty()) {
			autoStopView.setText(automationsSummary());
			autoStopView.setVisibility(View.VISIBLE);
			autoStopDeleteButton.setVisibility(View.VISIBLE);
		} else {
			autoStopView.setText(getString(R.string.textNoAutomationsSet));
			autoStopDeleteButton.setVisibility(View.GONE);
		}

		// Call Stop
		final TextView callStopView= (TextView)findViewById(R.id.textCallStop);
		final Button callStopDeleteButton= (Button)findViewById(R.id.buttonDeleteCallStop);
		// Same lookup and null handling as the start call row, using the stop call number.
		if (driveActions.disableActions.callNumber != null && !driveActions.disableActions.callNumber.isEmpty()) {
			FriendInfo friendInfo= FriendInfo.populateFromPhoneNumber(this, driveActions.disableActions.callNumber);
			if (friendInfo != null) {
				callStopView.setText(callSummary(driveActions.disableActions, friendInfo));
				callStopDeleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			callStopView.setText(getString(R.string.textNoCallSet));
			callStopDeleteButton.setVisibility(View.GONE);
		}

		// Text Stop
		final TextView textStopView= (TextView)findViewById(R.id.textTextStop);
		final Button textStopDeleteButton= (Button)findViewById(R.id.buttonDeleteTextStop);
		if (driveActions.disableActions.textNumber != null && !driveActions.disableActions.textNumber.isEmpty()) {
			FriendInfo friendInfo= FriendInfo.populateFromPhoneNumber(this, driveActions.disableActions.textNumber);
			if (friendInfo != null) {
				textStopView.setText(textSummary(driveActions.disableActions, friendInfo));
				textStopDeleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			textStopView.setText(getString(R.string.textNoTextSet));
			textStopDeleteButton.setVisibility(View.GONE);
		}

		// Email Stop
		final TextView emailStopView= (TextView)findViewById(R.id.textEmailStop);
		final Button emailStopDeleteButton= (Button)findViewById(R.id.buttonDeleteEmailStop);
		if (driveActions.disableActions.emails != null && !driveActions.disableActions.emails.isEmpty()) {
			FriendInfo friendInfo= FriendInfo.populateFromEmails(driveActions.disableActions.emails);
			if (friendInfo != null) {
				emailStopView.setText(emailSummary(driveActions.disableActions, friendInfo));
				emailStopDeleteButton.setVisibility(View.VISIBLE);
			}
		} else {
			emailStopView.setText(getString(R.string.textNoEmailSet));
			emailStopDeleteButton.setVisibility(View.GONE);
		}

		// Note Stop
		final TextView notesStopView= (TextView)findViewById(R.id.textNotesStop);
		final Button notesStopDeleteButton= (Button)findViewById(R.id.buttonDeleteNotesStop);
		// Notes need no contact lookup, so a non-empty note always shows its summary and delete
		// button.
		if (driveActions.disableActions.notes != null && !driveActions.disableActions.notes.isEmpty()) {
			notesStopView.setText(notesSummary(driveActions.disableActions));
			notesStopDeleteButton.setVisibility(View.VISIBLE);
		} else {
			notesStopView.setText(getString(R.string.textNoNotesSet));
			notesStopDeleteButton.setVisibility(View.GONE);
		}
		
		// Settings Stop
		final TextView settingsStopView= (TextView)findViewById(R.id.textSettingsStop);
		if (!driveActions.disableActions.settings.getSummary().isEmpty()) {
			settingsStopView.setText(driveActions.disableActions.settings.getSummary());
			settingsStopView.setVisibility(View.VISIBLE);
		} else {
			settingsStopView.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the left scroll arrow and then all start-section buttons; the stop-section buttons are
	 * wired separately by setupStopButtons.
	 */
	private void setupScrollButtons() {
		final HorizontalScrollView scrollView= (HorizontalScrollView)findViewById(R.id.scrollActions);
		final ImageView leftScrollButton= (ImageView)findViewById(R.id.imageLeftScroll);
		leftScrollButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {    
		        // Posting moves the scroll into a later pass of the UI thread's message queue
		        // instead of running it inside the click callback.
		        scrollView.post(new Runnable() { 
		            public void run() { 
		            	// The arrow's tag works as a toggle flag. When it is null, the click
		            	// scrolls to the arrow's own left edge and sets the tag to true. The next
		            	// click scrolls back to the scroll view's left position and clears the
		            	// tag, so clicks alternate between the two positions.
		            	if (leftScrollButton.getTag() == null) {
			            	scrollView.smoothScrollTo(leftScrollButton.getLeft(), scrollView.getBottom());
			            	leftScrollButton.setTag(true);
		            	} else {
			            	scrollView.smoothScrollTo(scrollView.getLeft(), scrollView.getBottom());
			            	leftScrollButton.setTag(null);
		            	}
		            } 
		        });
			}
		});

		// Start
		setupAutoStartButtons();
		setupCallStartButtons();
		setupTextStartButtons();
		setupEmailStartButtons();
		setupNotesStartButtons();
		setupSettingsStartButtons();
	}

	/**
	 * Start automations are edited in ListAutomationsActivity; the result returns under request
	 * code 3800.
	 */
	private void setupAutoStartButtons() {
		// Auto Start configuration
		Button autoStartButton= (Button)findViewById(R.id.buttonAutoStart);
		autoStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check for compatibility between data and call
				if (driveActions.enableActions.callNumber != null && !driveActions.enableActions.callNumber.isEmpty()) {
					Toast.makeText(DriveActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent= new Intent(DriveActionActivity.this, ListAutomationsActivity.class);
				// The current list is passed only when it has entries; otherwise the editor gets
				// no extra.
				if (driveActions.enableActions.automations.automations != null && !driveActions.enableActions.automations.automations.isEmpty()) {
					intent.putExtra("keyAutomations", driveActions.enableActions.automations.toJson());
				}
				startActivityForResult(intent, 3800);
			}
		});
		final TextView autoStartView= (TextView)findViewById(R.id.textAutoStart);
		final Button autoStartDeleteButton= (Button)findViewById(R.id.buttonDeleteAutoStart);
		autoStartDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the inner list is cleared while the automations object stays, so later
				// checks on automations.automations see null.
				driveActions.enableActions.automations.automations= null;
				autoStartView.setText(getString(R.string.textNoAutomationsSet));
				autoStartDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	private void setupCallStartButtons() {
		// Call start configuration
		Button callStartButton= (Button)findViewById(R.id.buttonCallStart);
		callStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check for compatibility between data and call
				if ((driveActions.enableActions.emails != null && !driveActions.enableActions.emails.isEmpty()) || (driveActions.enableActions.automations != null && driveActions.enableActions.automations.automations != null && !driveActions.enableActions.automations.automations.isEmpty())) {
					Toast.makeText(DriveActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
					return;
				}

				// Select from contacts
				IdidHelper.pickContact(DriveActionActivity.this, 5200);
			}
		});
		final TextView callStartView= (TextView)findViewById(R.id.textCallStart);
		final Button callStartDeleteButton= (Button)findViewById(R.id.buttonDeleteCallStart);
		callStartDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the number removes the call and with it the block on start emails and
				// automations.
				driveActions.enableActions.callNumber= null;
				callStartView.setText(getString(R.string.textNoCallSet));
				callStartDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	private void setupTextStartButtons() {
		// Text configuration
		Button textStartButton= (Button)findViewById(R.id.buttonTextStart);
		textStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select from contacts
				IdidHelper.pickContact(DriveActionActivity.this, 5600);
			}
		});
		final TextView textStartView= (TextView)findViewById(R.id.textTextStart);
		final Button textStartDeleteButton= (Button)findViewById(R.id.buttonDeleteTextStart);
		textStartDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Number and message are cleared together, so no message is left without a
				// recipient.
				driveActions.enableActions.textNumber= null;
				driveActions.enableActions.text= null;
				textStartView.setText(getString(R.string.textNoTextSet));
				textStartDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	private void setupEmailStartButtons() {
		// Email configuration
		Button emailStartButton= (Button)findViewById(R.id.buttonEmailStart);
		emailStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check for compatibility between data and call
				if (driveActions.enableActions.callNumber != null && !driveActions.enableActions.callNumber.isEmpty()) {
					Toast.makeText(DriveActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
					return;
				}

				// Select from contacts
				IdidHelper.pickContact(DriveActionActivity.this, 5400);
			}
		});
		final TextView emailStartView= (TextView)findViewById(R.id.textEmailStart);
		final Button emailStartDeleteButton= (Button)findViewById(R.id.buttonDeleteEmailStart);
		emailStartDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emails and their message are cleared together; clearing the emails also lifts
				// the block on the start call button.
				driveActions.enableActions.emails= null;
				driveActions.enableActions.emailText= null;
				emailStartView.setText(getString(R.string.textNoEmailSet));
				emailStartDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The note dialog reuses the contact card layout with the user's own details. The FriendInfo
	 * is looked up once from SharingManager's email when the buttons are wired. If that lookup
	 * returns null, a bare FriendInfo whose display name is textSelf is used.
	 */
	private void setupNotesStartButtons() {
		// Note configuration
		// Me, Myself and I
		final FriendInfo contact;
		FriendInfo self= FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
		if (self == null) {
			self= new FriendInfo();
			self.setDisplayName(getString(R.string.textSelf));
		}
		// The final copy lets the click listener below capture the chosen FriendInfo.
		contact= self;

		// Set start note
		Button notesStartButton= (Button)findViewById(R.id.buttonNotesStart);
		notesStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each click, with no title bar, a transparent window
				// background so the inflated card's own background shows, and the content behind
				// dimmed to half.
				final Dialog contactDialog = new Dialog(DriveActionActivity.this);
				contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				contactDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				contactDialog.getWindow().setDimAmount(0.5f);
				contactDialog.setContentView(buildContactView(contact));
				contactDialog.setCancelable(true);
				contactDialog.setCanceledOnTouchOutside(true);
				// The note is saved on any dismissal, including Back and touches outside, so
				// cancelling still stores whatever the field holds. An empty string stored this
				// way is shown as no note set by the next refresh.
				contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
						driveActions.enableActions.notes= editTextMessage.getText().toString();
						final TextView notesStartView = (TextView)findViewById(R.id.textNotesStart);
						notesStartView.setText(notesSummary(driveActions.enableActions));
						notesStartView.setVisibility(View.VISIBLE);
						final Button notesStartDeleteButton= (Button)findViewById(R.id.buttonDeleteNotesStart);
						notesStartDeleteButton.setVisibility(View.VISIBLE);
					}
				});
				contactDialog.show();
			}
		});
		final TextView notesView= (TextView)findViewById(R.id.textNotesStart);
		final Button notesDeleteButton= (Button)findViewById(R.id.buttonDeleteNotesStart);
		notesDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				driveActions.enableActions.notes= null;
				notesView.setText(getString(R.string.textNoNotesSet));
				notesDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Start settings go to SettingsActivity as JSON with an intro text and return under request
	 * code 4000.
	 */
	private void setupSettingsStartButtons() {
		Button settingsStartButton= (Button)findViewById(R.id.buttonSettingsStart);
		settingsStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(DriveActionActivity.this, SettingsActivity.class);
				intent.putExtra("keySettings", driveActions.enableActions.settings.toJson());
				intent.putExtra("keySettingsIntro", getString(R.string.textDriveActionsSettingsStart));
				startActivityForResult(intent, 4000);
			}
		});
	}
	
	/**
	 * Stores the number to call at drive start, preferring the mobile number and falling back to
	 * the phone number; a contact without a display name is ignored. For a contact with an empty
	 * mobile and a phone number set, callNumber becomes the phone number. Nothing is redrawn here;
	 * onResume, which follows onActivityResult, updates the row.
	 */
	private void setStartCallContact(FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) {
			driveActions.enableActions.callNumber= 
				(contact.getMobileNumber() != null && !contact.getMobileNumber().isEmpty()) ?
					contact.getMobileNumber() : contact.getPhoneNumber();
		}
	}
	
	/**
	 * Called from onActivityResult with a picked contact. A text needs a mobile number: when there
	 * is one, it is stored right away and a message dialog opens; otherwise a toast names the
	 * contact.
	 */
	public void setStartTextContact(final FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().isEmpty() && contact.getMobileNumber() != null && !contact.getMobileNumber().isEmpty()) {
			// The number is written before the dialog opens, so the recipient stays set however
			// the dialog is closed.
			driveActions.enableActions.textNumber= contact.getMobileNumber();
			final Dialog textDialog = new Dialog(this);
			textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			textDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			textDialog.getWindow().setDimAmount(0.5f);
			textDialog.setContentView(buildContactView(contact));
			textDialog.setCancelable(true);
			textDialog.setCanceledOnTouchOutside(true);
			textDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
					// Runs on every dismissal, so the message is whatever the field holds when the
					// dialog closes. Only the summary text is updated here; the delete button's
					// state comes from the redraw in onResume.
					driveActions.enableActions.text= editTextMessage.getText().toString();
					final TextView textStartView = (TextView)findViewById(R.id.textTextStart);
					textStartView.setText(textSummary(driveActions.enableActions, contact));
				}
			});
			textDialog.show();
		} else {
			Toast.makeText(
				this, 
				iDidApplication.getInstance().getString(R.string.errorNoMobileNumber).replace("%s", contact.getDisplayName() != null ? contact.getDisplayName() : ""), 
				Toast.LENGTH_SHORT
			).show();
		}
	}
	
	/**
	 * Follows the same flow as the text contact, but requires at least one email and stores the
	 * contact's whole email list.
	 */
	public void setStartEmailContact(final FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().isEmpty() && contact.getEmails() != null && !contact.getEmails().isEmpty()) {
			driveActions.enableActions.emails= contact.getEmails();
			final Dialog emailDialog = new Dialog(this);
			emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			emailDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			emailDialog.getWindow().setDimAmount(0.5f);
			emailDialog.setContentView(buildContactView(contact));
			emailDialog.setCancelable(true);
			emailDialog.setCanceledOnTouchOutside(true);
			emailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Set email text
					EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
					driveActions.enableActions.emailText= editTextMessage.getText().toString();

					// Set summary
					final TextView emailStartView = (TextView)findViewById(R.id.textEmailStart);
					emailStartView.setText(emailSummary(driveActions.enableActions, contact));
				}
			});
			// Only the email dialog is widened to fill the screen width; the window attributes are
			// read after setContentView and applied before show.
			WindowManager.LayoutParams lp = emailDialog.getWindow().getAttributes();
			lp.width= WindowManager.LayoutParams.MATCH_PARENT;
			emailDialog.getWindow().setAttributes(lp);
			emailDialog.show();
		} else {
			Toast.makeText(
				this, 
				R.string.errorNoEmailsForContact, 
				Toast.LENGTH_SHORT
			).show();
		}
	}

	/**
	 * Wires the stop section in the same order as the start section in setupScrollButtons.
	 */
	private void setupStopButtons() {
		// Auto Stop
		setupAutoStopButtons();
		
		// Call Stop
		setupCallStopButtons();
		
		// Text Stop
		setupTextStopButtons();
		
		// Email Stop
		setupEmailStopButtons();
		
		// Note Stop
		setupNotesStopButtons();
		
		// Settings Stop
		setupSettingsStopButtons();
	}

	/**
	 * Stop counterpart of setupAutoStartButtons, working on disableActions and request code 3900.
	 */
	private void setupAutoStopButtons() {
		// Auto Stop configuration
		Button autoStopButton= (Button)findViewById(R.id.buttonAutoStop);
		autoStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check for compatibility between data and call
				if (driveActions.disableActions.callNumber != null && !driveActions.disableActions.callNumber.isEmpty()) {
					Toast.makeText(DriveActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent= new Intent(DriveActionActivity.this, ListAutomationsActivity.class);
				if (driveActions.disableActions.automations.automations != null && !driveActions.disableActions.automations.automations.isEmpty()) {
					intent.putExtra("keyAutomations", driveActions.disableActions.automations.toJson());
				}
				startActivityForResult(intent, 3900);
			}
		});
		final TextView autoStopView= (TextView)findViewById(R.id.textAutoStop);
		final Button autoStopDeleteButton= (Button)findViewById(R.id.buttonDeleteAutoStop);
		autoStopDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				driveActions.disableActions.automations.automations= null;
				autoStopView.setText(getString(R.string.textNoAutomationsSet));
				autoStopDeleteButton.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Stop counterpart of the call row, using request code 5500; it is refused while stop emails
	 * or stop automations exist.
	 */
	private void setupCallStopButtons() {
		// Call stop configuration
		Button callStopButton= (Button)findViewById(R.id.buttonCallStop);
		callStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check for compatibility between data and call
				if ((driveActions.disableActions.emails != null && !driveActions.disableActions.emails.isEmpty()) || (driveActions.disableActions.automations != null && driveActions.disableActions.automations.automations != null && !driveActions.disableActions.automations.automations.isEmpty())) {
					Toast.makeText(DriveActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
					return;
				}

				// Select from contacts
				IdidHelper.pickContact(DriveActionActivity.this, 5500);
			}
		});
		final TextView callStopView= (TextView)findViewById(R.id.textCallStop);
		final Button callStopDeleteButton= (Button)findViewById(R.id.buttonDeleteCallStop);
		callStopDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				driveActions.disableActions.callNumber= null;
				callStopView.setText(getString(R.string.textNoCallSet));
				callStopDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stop text row; the picked contact returns under request code 5300, and as for the start row,
	 * no data-versus-call check applies.
	 */
	private void setupTextStopButtons() {
		// Text stop configuration
		Button textStopButton= (Button)findViewById(R.id.buttonTextStop);
		textStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select from contacts
				IdidHelper.pickContact(DriveActionActivity.this, 5300);
			}
		});
		final TextView textStopView= (TextView)findViewById(R.id.textTextStop);
		final Button textStopDeleteButton= (Button)findViewById(R.id.buttonDeleteTextStop);
		textStopDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				driveActions.disableActions.textNumber= null;
				driveActions.disableActions.text= null;
				textStopView.setText(getString(R.string.textNoTextSet));
				textStopDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stop email row, returning under request code 5700; it is refused while a stop call number is
	 * set.
	 */
	private void setupEmailStopButtons() {
		// Email configuration
		Button emailStopButton= (Button)findViewById(R.id.buttonEmailStop);
		emailStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check for compatibility between data and call
				if (driveActions.disableActions.callNumber != null && !driveActions.disableActions.callNumber.isEmpty()) {
					Toast.makeText(DriveActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Select from contacts
				IdidHelper.pickContact(DriveActionActivity.this, 5700);
			}
		});
		final TextView emailStopView= (TextView)findViewById(R.id.textEmailStop);
		final Button emailStopDeleteButton= (Button)findViewById(R.id.buttonDeleteEmailStop);
		emailStopDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				driveActions.disableActions.emails= null;
				driveActions.disableActions.emailText= null;
				emailStopView.setText(getString(R.string.textNoEmailSet));
				emailStopDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stop note row; the self contact is looked up again here, separately from the start note row.
	 */
	private void setupNotesStopButtons() {
		// Note configuration
		// Me, Myself and I
		final FriendInfo contact;
		FriendInfo self= FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
		if (self == null) {
			self= new FriendInfo();
			self.setDisplayName(getString(R.string.textSelf));
		}
		contact= self;

		// Set stop note
		Button notesStopButton= (Button)findViewById(R.id.buttonNotesStop);
		notesStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog contactDialog = new Dialog(DriveActionActivity.this);
				contactDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				contactDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				contactDialog.getWindow().setDimAmount(0.5f);
				contactDialog.setContentView(buildContactView(contact));
				contactDialog.setCancelable(true);
				contactDialog.setCanceledOnTouchOutside(true);
				contactDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
						// The stop note is stored, then textNotesStop and its delete button are
						// redrawn.
						driveActions.disableActions.notes= editTextMessage.getText().toString();
						final TextView notesStopView = (TextView)findViewById(R.id.textNotesStop);
						notesStopView.setText(notesSummary(driveActions.disableActions));
						notesStopView.setVisibility(View.VISIBLE);
						final Button notesStopDeleteButton= (Button)findViewById(R.id.buttonDeleteNotesStop);
						notesStopDeleteButton.setVisibility(View.VISIBLE);
					}
				});
				contactDialog.show();
			}
		});
		final TextView notesStopView= (TextView)findViewById(R.id.textNotesStop);
		final Button notesStopDeleteButton= (Button)findViewById(R.id.buttonDeleteNotesStop);
		notesStopDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				driveActions.disableActions.notes= null;
				notesStopView.setText(getString(R.string.textNoNotesSet));
				notesStopDeleteButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Stop settings go out with their own intro string and return under request code 4100.
	 */
	private void setupSettingsStopButtons() {
		Button settingsStopButton= (Button)findViewById(R.id.buttonSettingsStop);
		settingsStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent(DriveActionActivity.this, SettingsActivity.class);
				intent.putExtra("keySettings", driveActions.disableActions.settings.toJson());
				intent.putExtra("keySettingsIntro", getString(R.string.textDriveActionsSettingsStop));
				startActivityForResult(intent, 4100);
			}
		});
	}

	/**
	 * Makes the same choice as setStartCallContact for the stop call: the mobile number first,
	 * otherwise the phone number.
	 */
	private void setStopCallContact(FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()) {
			driveActions.disableActions.callNumber= 
				(contact.getMobileNumber() != null && !contact.getMobileNumber().isEmpty()) ?
					contact.getMobileNumber() : contact.getPhoneNumber();
		}
	}
	
	/**
	 * Stop counterpart of setStartTextContact, writing textNumber and text in disableActions.
	 */
	public void setStopTextContact(final FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().isEmpty() && contact.getMobileNumber() != null && !contact.getMobileNumber().isEmpty()) {
			driveActions.disableActions.textNumber= contact.getMobileNumber();
			final Dialog textDialog = new Dialog(this);
			textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			textDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			textDialog.getWindow().setDimAmount(0.5f);
			textDialog.setContentView(buildContactView(contact));
			textDialog.setCancelable(true);
			textDialog.setCanceledOnTouchOutside(true);
			textDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
					driveActions.disableActions.text= editTextMessage.getText().toString();
					final TextView textStopView = (TextView)findViewById(R.id.textTextStop);
					textStopView.setText(textSummary(driveActions.disableActions, contact));
				}
			});
			textDialog.show();
		} else {
			Toast.makeText(
				this, 
				iDidApplication.getInstance().getString(R.string.errorNoMobileNumber).replace("%s", contact.getDisplayName() != null ? contact.getDisplayName() : ""), 
				Toast.LENGTH_SHORT
			).show();
		}
	}
	
	/**
	 * Stop counterpart of setStartEmailContact, writing emails and emailText in disableActions.
	 */
	public void setStopEmailContact(final FriendInfo contact) {
		if (contact != null && contact.getDisplayName() != null && !contact.getDisplayName().isEmpty() && contact.getEmails() != null && !contact.getEmails().isEmpty()) {
			driveActions.disableActions.emails= contact.getEmails();
			final Dialog emailDialog = new Dialog(this);
			emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			emailDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			emailDialog.getWindow().setDimAmount(0.5f);
			emailDialog.setContentView(buildContactView(contact));
			emailDialog.setCancelable(true);
			emailDialog.setCanceledOnTouchOutside(true);
			emailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Set email text
					EditText editTextMessage = (EditText)((Dialog)dialog).findViewById(R.id.editTextMessage);
					driveActions.disableActions.emailText= editTextMessage.getText().toString();

					// Set summary
					final TextView emailStopView = (TextView)findViewById(R.id.textEmailStop);
					emailStopView.setText(emailSummary(driveActions.disableActions, contact));
				}
			});
			WindowManager.LayoutParams lp = emailDialog.getWindow().getAttributes();
			lp.width= WindowManager.LayoutParams.MATCH_PARENT;
			emailDialog.getWindow().setAttributes(lp);
			emailDialog.show();
		} else {
			Toast.makeText(
				this, 
				R.string.errorNoEmailsForContact, 
				Toast.LENGTH_SHORT
			).show();
		}
	}

	// Build summary for actions
	private String callSummary(Actions actions, FriendInfo friendInfo) {
		// Joins four parts with single spaces: the call action label, the contact's display name,
		// the "at" word and the number as formatted by IdidHelper. The number comes from the
		// actions, not from the contact.
		return getString(R.string.actionCall) + " " + friendInfo.getDisplayName() + " " + getString(R.string.textAt) + " " + IdidHelper.formatPhoneNumber(actions.callNumber);
	}

	private String textSummary(Actions actions, FriendInfo friendInfo) {
		// Same shape as the call summary, plus the "with" word and the message in double quotes,
		// so name, number and message all appear on one line.
		return getString(R.string.actionText) + " " + friendInfo.getDisplayName() + " " + getString(R.string.textAt) + " " + IdidHelper.formatPhoneNumber(actions.textNumber) + " " + getString(R.string.textWith) + " \"" + actions.text + "\"";
	}

	private String notesSummary(Actions actions) {
		// The note text is quoted after the reminder label; this summary names no contact.
		return getString(R.string.textRemindMeWithNote) + " \"" + actions.notes + "\"";
	}

	/**
	 * Returns the same fixed string whatever the list holds, so the row only signals that
	 * automations exist.
	 */
	private String automationsSummary() {
		String summary= "";
		summary+= getString(R.string.textAutomationsSet);
		return summary;
	}

	private String emailSummary(Actions actions, FriendInfo friendInfo) {
		// Emails are joined by IdidHelper.joinCommaList, and the message is quoted as in the text
		// summary.
		return getString(R.string.actionEmail) + " " + friendInfo.getDisplayName() + " " + getString(R.string.textAt) + " " + IdidHelper.joinCommaList(actions.emails, true) + " " + getString(R.string.textWith) + " \"" + actions.emailText + "\"";
	}

	/**
	 * Inflates the message layout used by every message dialog and fills in the photo, name and
	 * address from the contact. The content view is passed as parent only so the root's layout
	 * parameters are resolved; with attachToRoot false, the view comes back unattached for
	 * Dialog.setContentView.
	 */
	private View buildContactView(FriendInfo contact) {
		LayoutInflater factory= getLayoutInflater();
		ViewGroup parentView= (ViewGroup)findViewById(android.R.id.content);
		ViewGroup view= (ViewGroup)factory.inflate(R.layout.message, parentView, false);
		ImageView imagePhotoThumb= (ImageView)view.findViewById(R.id.imagePhotoThumb);
		if (contact.getPhoto() != null && !contact.getPhoto().isEmpty()) {
			// The "http" prefix test also covers "https"; such photos load through IdidHelper. Any
			// other non-empty value is parsed as a URI, and a null or empty photo gets the
			// platform picture frame.
			if (contact.getPhoto().startsWith("http") || contact.getPhoto().startsWith("https"))
				IdidHelper.loadImageFromUrl(imagePhotoThumb, contact.getPhoto());
			else
				imagePhotoThumb.setImageURI(Uri.parse(contact.getPhoto()));
		} else
			imagePhotoThumb.setImageResource(android.R.drawable.picture_frame);
		TextView textFriendName= (TextView)view.findViewById(R.id.textFriendName);
		textFriendName.setText(contact.getDisplayName());
		TextView textFriendAddress= (TextView)view.findViewById(R.id.textFriendAddress);
		// The address line is the mobile number, then "; " and the joined emails. With emails but
		// no mobile it starts with "; ", and with neither it stays empty.
		StringBuilder address= new StringBuilder();
		if (contact.getMobileNumber() != null && !contact.getMobileNumber().isEmpty())
			address.append(contact.getMobileNumber());
		if (contact.getEmails() != null && !contact.getEmails().isEmpty()) {
			address.append("; ");
			address.append(IdidHelper.joinCommaList(contact.getEmails(), true));
		}
		textFriendAddress.setText(address.toString());
		return view;
	}

	/**
	 * Results are handled only for RESULT_OK; a cancelled picker or editor changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Process results
		if (resultCode == RESULT_OK) {
			// Settings and automation results carry JSON in an extra and return early; every other
			// request code is treated as a contact pick further down.
			if (requestCode == 4000) {	// Start Settings
				try {
					// A missing or empty extra keeps the current settings; a parse failure is
					// printed and also keeps them, leaving the row untouched.
					String jsonSettings= data.getStringExtra("keySettings");
					if (jsonSettings != null && !jsonSettings.isEmpty()) {
						driveActions.enableActions.settings= Settings.fromJson(jsonSettings);
						TextView summaryView= (TextView)findViewById(R.id.textSettingsStart);
						summaryView.setText(driveActions.enableActions.settings.getSummary());
						summaryView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (requestCode == 4100) { // Stop Settings
				try {
					String jsonSettings= data.getStringExtra("keySettings");
					if (jsonSettings != null && !jsonSettings.isEmpty()) {
						driveActions.disableActions.settings= Settings.fromJson(jsonSettings);
						TextView summaryView= (TextView)findViewById(R.id.textSettingsStop);
						summaryView.setText(driveActions.disableActions.settings.getSummary());
						summaryView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (requestCode == 3800) {	// Start Automations
				try {
					String jsonAutomations= data.getStringExtra("keyAutomations");
					if (jsonAutomations != null && !jsonAutomations.isEmpty()) {
						// The parsed object replaces the whole automations object, not just its
						// inner list.
						driveActions.enableActions.automations= Automations.fromJson(jsonAutomations);
						TextView summaryView= (TextView)findViewById(R.id.textAutoStart);
						summaryView.setText(automationsSummary());
						summaryView.setVisibility(View.VISIBLE);
						Button deleteButton= (Button)findViewById(R.id.buttonDeleteAutoStart);
						deleteButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (requestCode == 3900) { // Stop Automations
				try {
					String jsonAutomations= data.getStringExtra("keyAutomations");
					if (jsonAutomations != null && !jsonAutomations.isEmpty()) {
						driveActions.disableActions.automations= Automations.fromJson(jsonAutomations);
						TextView summaryView= (TextView)findViewById(R.id.textAutoStop);
						summaryView.setText(automationsSummary());
						summaryView.setVisibility(View.VISIBLE);
						Button deleteButton= (Button)findViewById(R.id.buttonDeleteAutoStop);
						deleteButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

			// Contact picks return a content URI in data. The six request codes map to start call
			// 5200, start text 5600, start email 5400, stop call 5500, stop text 5300 and stop
			// email 5700. An unrecognised code with a valid contact does nothing.
			FriendInfo friendInfo= FriendInfo.populateFromUri(this, data.getData());
			if (friendInfo != null) {
				if (requestCode == 5200) { // Start Call
					setStartCallContact(friendInfo);
				} else if (requestCode == 5600) { // Start Text
					setStartTextContact(friendInfo);
				} else if (requestCode == 5400) { // Start Email
					setStartEmailContact(friendInfo);
				} else if (requestCode == 5500) { // Stop Call
					setStopCallContact(friendInfo);
				} else if (requestCode == 5300) { // Stop Text
					setStopTextContact(friendInfo);
				} else if (requestCode == 5700) { // Stop Email
					setStopEmailContact(friendInfo);
				}
			} else {
				// Shown when the returned URI could not be turned into a contact, whatever the
				// request code.
				Toast.makeText(this, R.string.errorProcesingContact, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
