/*
 * Edits the sleep and wakeup configuration held in a SleepSettings object obtained from
 * SleepActionManager. onCreate fetches that object into config and wires every control through
 * setupControls. setupControls in turn calls setupScrollButton, which wires the sleep column, and
 * setupWakeupControls, which wires the wakeup column; onResume then redraws all action summaries
 * with refreshSummaries. Buttons launch pickers and sub-activities with distinct request codes,
 * and onActivityResult routes each result into config.actions (sleep) or config.legacyActions
 * (wakeup). Checkbox and volume states reach config only when Done is pressed, which also hands
 * config back to the manager and finishes.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.IdidHelper;
import unnamed.SharingManager;
import unnamed.SleepSettings;

/**
 * The suppressed lint checks cover the SimpleDateFormat instances built without a Locale and the
 * toLowerCase calls made without one, so the time labels follow the device's default locale.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class SleepActionActivity extends iDidBaseActivity {

    //region Constants and Fields
    private static final String TAG=SleepActionActivity.class.getSimpleName();
    // Records which ringtone picker is pending. The wakeup sound button sets it to
    // RingtoneManager.TYPE_ALARM just before launching request 3100, and it is reset to -1 when
    // that request returns without RESULT_OK. onActivityResult applies a picked URI only while it
    // equals TYPE_ALARM.
    private int ringtoneRequestType=-1;
    // The settings object read and written by every listener and result handler. It is assigned in
    // onCreate before setupControls runs, so listeners never see it null. Sleep-side actions live
    // in config.actions and wakeup-side actions in config.legacyActions.
    private SleepSettings config=null;
    //endregion

    //region Setup & initilization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The layout must be set before any findViewById. config must be
        // fetched before setupControls, because setupControls reads the times, ringtone, volume
        // and checkbox states from it and every listener captures it.
        super.onCreate(savedInstanceState);

        // Set behavior of the window
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set the layout of the window
        setContentView(R.layout.sleep_actions);

        // Get config
        config=SleepActionManager.getInstance().getSleepActions();

        // Set up controls
        setupControls();
    }

    // Android delivers onActivityResult before onResume when a sub-activity returns, so this
    // redraw always reflects what the result handlers just stored. The call setters rely on it,
    // since they change only config and leave the labels to be updated here.
    @Override
    protected void onResume() {
        super.onResume();

        refreshSummaries();
    }

    // Rebuilds six rows per side from config, in the same order for sleep and wakeup: automations,
    // call, text, email, notes, then settings. A row shows its "not set" string and hides its
    // delete button when the stored value is null or empty. Otherwise it shows a description and a
    // visible delete button. Settings rows have no delete button; the label is simply hidden when
    // the summary is empty.
    private void refreshSummaries() {
        // Get the labels and buttons
        TextView sleepText, wakeupText;
        // One variable is reused for every delete button on both sides; each section reassigns it
        // before use.
        Button deleteWakeupButton;

        // Configure controls related to Sleep automations
        sleepText = (TextView) findViewById(R.id.textAutoSleep);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteAutoSleep);
        // The null test matters because the delete button sets automations.automations to null
        // while keeping the wrapper object itself.
        if (config.actions.automations.automations==null || config.actions.automations.automations.isEmpty()) {
            sleepText.setText(getString(R.string.textNoAutomationsSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            sleepText.setText(getAutomationsSummary());
            sleepText.setVisibility(View.VISIBLE);
            deleteWakeupButton.setVisibility(View.VISIBLE);
        }

        // Configure controls related to Sleep call
        sleepText = (TextView) findViewById(R.id.textCallSleep);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteCallSleep);
        if (config.actions.callNumber==null || config.actions.callNumber.isEmpty()) {
            sleepText.setText(getString(R.string.textNoCallSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            // The label is rewritten only when a contact is found for the stored number. If
            // populateFromPhoneNumber returns null, the label and delete button keep their
            // previous state, which on first display is the layout default.
            FriendInfo info=FriendInfo.populateFromPhoneNumber(this, config.actions.callNumber);
            if (info!=null) {
                sleepText.setText(describeCallAction(config.actions, info));
                deleteWakeupButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure controls related to Sleep text
        sleepText = (TextView) findViewById(R.id.textTextSleep);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteTextSleep);
        if (config.actions.textNumber==null || config.actions.textNumber.isEmpty()) {
            sleepText.setText(getString(R.string.textNoTextSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            // Text actions resolve their number the same way as calls; the message itself is read
            // inside describeTextAction.
            FriendInfo info=FriendInfo.populateFromPhoneNumber(this, config.actions.textNumber);
            if (info!=null) {
                sleepText.setText(describeTextAction(config.actions, info));
                deleteWakeupButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure controls related to Sleep email
        sleepText = (TextView) findViewById(R.id.textEmailSleep);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteEmailSleep);
        if (config.actions.emails==null || config.actions.emails.isEmpty()) {
            sleepText.setText(getString(R.string.textNoEmailSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            // Emails are resolved from the stored list alone, without a Context. A null result
            // again leaves the label untouched.
            FriendInfo info=FriendInfo.populateFromEmails(config.actions.emails);
            if (info!=null) {
                sleepText.setText(describeEmailAction(config.actions, info));
                deleteWakeupButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure controls related to Sleep notes
        sleepText = (TextView) findViewById(R.id.textNotesSleep);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteNotesSleep);
        if (config.actions.notes==null || config.actions.notes.isEmpty()) {
            sleepText.setText(getString(R.string.textNoNotesSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            // Notes need no contact lookup, so any non-empty note shows with its delete button. An
            // empty note saved from the notes dialog falls into the branch above and reads as not
            // set.
            sleepText.setText(describeNotesAction(config.actions));
            deleteWakeupButton.setVisibility(View.VISIBLE);
        }

        // Configure controls related to Sleep settings
        sleepText = (TextView) findViewById(R.id.textSettingsSleep);
        // getSummary is dereferenced with isEmpty, so it must return non-null. An empty summary
        // hides the label rather than showing placeholder text.
        if (!config.actions.settings.getSummary().isEmpty()) {
            sleepText.setText(config.actions.settings.getSummary());
            sleepText.setVisibility(View.VISIBLE);
        } else {
            sleepText.setVisibility(View.GONE);
        }

        // Configure controls related to Wakeup automations
        wakeupText = (TextView) findViewById(R.id.textAutoWakeup);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteAutoWakeup);
        // The wakeup rows mirror the sleep rows but read config.legacyActions. The automation text
        // comes from the same getAutomationsSummary, whose output does not depend on which list is
        // set.
        if (config.legacyActions.automations.automations==null || config.legacyActions.automations.automations.isEmpty()) {
            wakeupText.setText(getString(R.string.textNoAutomationsSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            wakeupText.setText(getAutomationsSummary());
            wakeupText.setVisibility(View.VISIBLE);
            deleteWakeupButton.setVisibility(View.VISIBLE);
        }

        // Configure controls related to Wakeup call
        wakeupText = (TextView) findViewById(R.id.textCallWakeup);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteCallWakeup);
        if (config.legacyActions.callNumber==null || config.legacyActions.callNumber.isEmpty()) {
            wakeupText.setText(getString(R.string.textNoCallSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            // Same lookup as the sleep call, applied to the wakeup number.
            FriendInfo info=FriendInfo.populateFromPhoneNumber(this, config.legacyActions.callNumber);
            if (info!=null) {
                wakeupText.setText(describeCallAction(config.legacyActions, info));
                deleteWakeupButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure controls related to Wakeup text
        wakeupText = (TextView) findViewById(R.id.textTextWakeup);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteTextWakeup);
        if (config.legacyActions.textNumber==null || config.legacyActions.textNumber.isEmpty()) {
            wakeupText.setText(getString(R.string.textNoTextSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            FriendInfo info=FriendInfo.populateFromPhoneNumber(this, config.legacyActions.textNumber);
            if (info!=null) {
                wakeupText.setText(describeTextAction(config.legacyActions, info));
                deleteWakeupButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure controls related to Wakeup email
        wakeupText = (TextView) findViewById(R.id.textEmailWakeup);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteEmailWakeup);
        if (config.legacyActions.emails==null || config.legacyActions.emails.isEmpty()) {
            wakeupText.setText(getString(R.string.textNoEmailSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            FriendInfo info=FriendInfo.populateFromEmails(config.legacyActions.emails);
            if (info!=null) {
                wakeupText.setText(describeEmailAction(config.legacyActions, info));
                deleteWakeupButton.setVisibility(View.VISIBLE);
            }
        }

        // Configure controls related to Wakeup notes
        wakeupText = (TextView) findViewById(R.id.textNotesWakeup);
        deleteWakeupButton = (Button) findViewById(R.id.buttonDeleteNotesWakeup);
        if (config.legacyActions.notes==null || config.legacyActions.notes.isEmpty()) {
            wakeupText.setText(getString(R.string.textNoNotesSet));
            deleteWakeupButton.setVisibility(View.GONE);
        } else {
            wakeupText.setText(describeNotesAction(config.legacyActions));
            deleteWakeupButton.setVisibility(View.VISIBLE);
        }

        // Configure controls related to Wakeup settings
        wakeupText = (TextView) findViewById(R.id.textSettingsWakeup);
        // Same rule as the sleep settings row: an empty summary hides the wakeup settings label.
        if (!config.legacyActions.settings.getSummary().isEmpty()) {
            wakeupText.setText(config.legacyActions.settings.getSummary());
            wakeupText.setVisibility(View.VISIBLE);
        } else {
            wakeupText.setVisibility(View.GONE);
        }
    }

    // Wires the time buttons, the wakeup options, the scroll toggle, both action columns and the
    // Done button. The time, ringtone, minutes and hours pickers write to config as soon as a
    // value is chosen. The checkboxes and the volume slider are copied into config only by the
    // Done handler.
    private void setupControls() {
        // Local fields
        final CheckBox wakeupCheckBox, minutesCheckBox, minSleepCheckBox, friendsCheckBox, theyCheckBox;
        final SeekBar volumeSeekBar;

        // Set up time controls
        final Calendar startCalendar=Calendar.getInstance();
        // The stored start time is parsed with pattern H:mm, so "22:30" becomes 22:30 on the epoch
        // day in the default time zone; only hour and minute are used afterwards. If parsing
        // fails, the calendar stays at the current time and config is unchanged until a time is
        // picked.
        try {
            SimpleDateFormat format=new SimpleDateFormat("H:mm");
            startCalendar.setTimeInMillis(format.parse(config.getStartTime()).getTime());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        final Button startTimeButton=(Button) findViewById(R.id.buttonStartTime);
        // The label uses a 12-hour clock plus the lowercased am/pm marker, so 22:30 shows as
        // "10:30 pm" in an English locale.
        startTimeButton.setText(new SimpleDateFormat("h:mm").format(startCalendar.getTime())+" "+new SimpleDateFormat("a")
                .format(startCalendar.getTime()).toLowerCase());
        startTimeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the calendar's hour and minute in 24-hour view. On set, the
                // calendar is updated first so both the stored value and the label derive from it.
                // Choosing 7:05 stores "7:05" and shows "7:05 am".
                new TimePickerDialog(SleepActionActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        startCalendar.set(Calendar.MINUTE, minute);
                        // The stored pattern must match the parse pattern in setupControls so the
                        // value round-trips the next time this screen opens.
                        config.setStartTime(new SimpleDateFormat("H:mm").format(startCalendar.getTime()));
                        String time=new SimpleDateFormat("h:mm").format(startCalendar.getTime())+" "+
                                new SimpleDateFormat("a").format(startCalendar.getTime()).toLowerCase();
                        startTimeButton.setText(time);
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true).show();
            }
        });
        final Calendar endCalendar=Calendar.getInstance();
        try {
            SimpleDateFormat format=new SimpleDateFormat("H:mm");
            // Parsing works as for the start time; a failure leaves the end calendar at the
            // current time.
            endCalendar.setTimeInMillis(format.parse(config.getEndTime()).getTime());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        final Button endTimeButton=(Button) findViewById(R.id.buttonEndTime);
        // Built like the start label, except the end label always ends with a period, both here
        // and after each pick, for example "6:45 am.".
        endTimeButton.setText(new SimpleDateFormat("h:mm").format(endCalendar.getTime())+" "+new SimpleDateFormat("a")
                .format(endCalendar.getTime()).toLowerCase()+".");
        endTimeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                new TimePickerDialog(SleepActionActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minute);
                        config.setEndTime(new SimpleDateFormat("H:mm").format(endCalendar.getTime()));
                        String time=new SimpleDateFormat("h:mm").format(endCalendar.getTime())+" "+
                                new SimpleDateFormat("a").format(endCalendar.getTime()).toLowerCase();
                        endTimeButton.setText(time+".");
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        // Set up wakeup controls
        wakeupCheckBox=(CheckBox) findViewById(R.id.checkBoxWakeup);
        // The checkbox only reflects config here; its state is written back by the Done handler.
        wakeupCheckBox.setChecked(config.isWakeup());
        Button buttonWakeupSound=(Button) findViewById(R.id.buttonWakeupSound);
        try {
            // Any exception while resolving the stored URI leaves the button with its layout text
            // and no tag. When a ringtone resolves, its title becomes the button text and the URI
            // string is kept as the button's tag.
            Ringtone ringtone= RingtoneManager.getRingtone(this, Uri.parse(config.getWakeupRingtoneUri()));
            if (ringtone!=null) {
                buttonWakeupSound.setText(ringtone.getTitle(this));
                buttonWakeupSound.setTag(config.getWakeupRingtoneUri());
                ringtone.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buttonWakeupSound.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The type is recorded before launching so onActivityResult can tell that request
                // 3100 came from this alarm picker and not from a stale request.
                ringtoneRequestType=RingtoneManager.TYPE_ALARM;
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.titleWakeupSound));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                // The picker result returns under request 3100, where the chosen URI is stored and
                // its title shown.
                startActivityForResult(intent, 3100);
            }
        });
        final AudioManager audioMan=(AudioManager) getSystemService(AUDIO_SERVICE);
        volumeSeekBar=(SeekBar) findViewById(R.id.seekBarSoundVolume);
        // The slider range follows the ring stream's maximum, with one step per key press. The
        // stored volume is copied in as progress and read back only by the Done handler.
        volumeSeekBar.setMax(audioMan.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeSeekBar.setKeyProgressIncrement(1);
        volumeSeekBar.setProgress(config.getWakeupRingerVolume());
        minutesCheckBox=(CheckBox) findViewById(R.id.checkBoxWakeupBeforeMeeting);
        minutesCheckBox.setChecked(config.isWakeupBeforeMeeting());
        final Button minutesButton=(Button) findViewById(R.id.buttonMinutesBeforeMeeting);
        // The button shows the stored value as plain digits, for example "60"; the picker dialog
        // later replaces this text with the chosen button's label.
        minutesButton.setText(Integer.toString(config.getMinutesBeforeMeeting()));
        minutesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Picking from the minutes dialog writes config at once. The checkbox is ticked as
                // soon as the button is clicked, even if the dialog is then cancelled, and its
                // state reaches config only on Done.
                showMinutesPicker((TextView) v);
                minutesCheckBox.setChecked(true);
            }
        });
        minSleepCheckBox=(CheckBox) findViewById(R.id.checkBoxMinSleep);
        minSleepCheckBox.setChecked(config.isMinSleep());
        final Button minSleepButton=(Button) findViewById(R.id.buttonSleepHours);
        minSleepButton.setText(Integer.toString(config.getMinSleepHours()));
        minSleepButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same pattern as the minutes button, using the dialog that offers 5 to 9 hours.
                showHoursPicker((TextView) v);
                minSleepCheckBox.setChecked(true);
            }
        });
        friendsCheckBox=(CheckBox) findViewById(R.id.checkBoxWakeupWhenFriendsCall);
        friendsCheckBox.setChecked(config.isWakeupFriends());
        theyCheckBox=(CheckBox) findViewById(R.id.checkBoxWakeupWhenTheyCall);
        theyCheckBox.setChecked(config.isWakeupThey());
        // Every click on this checkbox, whether it checks or unchecks it, opens the multi-contact
        // picker seeded with config.getThey(). onActivityResult stores selected and unselected
        // lists returned under request code 700 through setThey and setRemovedThey.
        theyCheckBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                IdidHelper.pickContacts(SleepActionActivity.this,
                        iDidApplication.getInstance().getString(R.string.textSelectWakeupContacts), config.getThey(), false);
            }
        });

        // Set up the scroll buttons
        setupScrollButton();

        // Set up other controls
        setupWakeupControls();

        // Set up the button that closes the view
        final CheckBox finalWakeupCheckBox = wakeupCheckBox;
        // These final copies hold the same references as the originals and are what the Done
        // listener reads.
        final CheckBox finalMinutesCheckBox = minutesCheckBox;
        final CheckBox finalMinSleepCheckBox = minSleepCheckBox;
        final CheckBox finalFriendsCheckBox = friendsCheckBox;
        final CheckBox finalTheyCheckBox = theyCheckBox;
        ((Button)findViewById(R.id.buttonDone)).setOnClickListener(new OnClickListener() {
            // Done copies five checkbox states and the slider position into config. It then passes
            // config to loadSettings with true and finishes the activity. No other path in this
            // class calls loadSettings.
            public void onClick(View v) {
                // Update preferences
                config.setWakeup(finalWakeupCheckBox.isChecked());
                config.setWakeupRingerVolume(volumeSeekBar.getProgress());
                config.setWakeupFriends(finalFriendsCheckBox.isChecked());
                config.setWakeupThey(finalTheyCheckBox.isChecked());
                config.setWakeupBeforeMeeting(finalMinutesCheckBox.isChecked());
                config.setMinSleep(finalMinSleepCheckBox.isChecked());

                // Hand the actions over to the manager
                SleepActionManager.getInstance().loadSettings(config, true);

                SleepActionActivity.this.finish();
            }
        });
    }

    // Back runs the default handling and then finish, but not the Done handler. Checkbox and
    // volume changes are therefore not copied into config, and loadSettings is not called on this
    // path. Values that pickers already wrote into config stay written.
    @Override
    public void onBackPressed() {
        // Call the default implementation
        super.onBackPressed();
        finish();
    }

    // endregion

    // region Controls
    private void setupScrollButton() {
        // Get the elements that will be used
        final HorizontalScrollView scrollView=(HorizontalScrollView) findViewById(R.id.scrollActions);
        // Besides the scroll toggle, this method wires all six sleep rows. The wakeup rows are
        // wired separately from setupWakeupControls.
        final ImageView leftScroll=(ImageView) findViewById(R.id.imageLeftScroll);

        // Set the on-click event of the left scroll image
        leftScroll.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // Posting queues the scroll on the view's message queue, after any pending layout.
                // The image's tag acts as a toggle. When it is null, the view scrolls to the
                // image's left coordinate and the tag becomes TRUE; the next click scrolls back to
                // the view's own left coordinate and clears the tag. Clicks therefore alternate
                // between the two positions.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (leftScroll.getTag()==null) {
                            scrollView.smoothScrollTo(leftScroll.getLeft(), scrollView.getBottom());
                            leftScroll.setTag(Boolean.TRUE);
                        } else {
                            scrollView.smoothScrollTo(scrollView.getLeft(), scrollView.getBottom());
                            leftScroll.setTag(null);
                        }
                    }
                });
            }
        });

        // Setup the sleep controls
        setupSleepAutomation();
        setupSleepCall();
        setupSleepText();
        setupSleepEmail();
        setupSleepNotes();
        setupSleepSettings();
    }

    private void setupSleepAutomation() {
        ((Button)findViewById(R.id.buttonAutoSleep)).setOnClickListener(new OnClickListener() {
            // Launches the automation list for request 3600. A call cannot be combined with
            // automations or emails, so this refuses with a toast while a sleep call number is
            // set. The call button enforces the same rule from its side.
            @Override
            public void onClick(View view) {
                // Double check no call number is configured before launching the work flow
                if (config.actions.callNumber!=null && !config.actions.callNumber.isEmpty()) {
                    Toast.makeText(SleepActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
                    return;
                }

				// Launch the automation work flow
				Intent intent=new Intent(SleepActionActivity.this, ListAutomationsActivity.class);
				// Existing automations are sent as JSON only when the list is non-empty; otherwise
				// the list activity starts with no extra. The edited set returns under the same
				// keyAutomations key.
				if (config.actions.automations.automations!=null && !config.actions.automations.automations.isEmpty())
					intent.putExtra("keyAutomations", config.actions.automations.toJson());
				startActivityForResult(intent, 3600);
            }
        });
        final TextView autoSleepText=(TextView) findViewById(R.id.textAutoSleep);
        final Button deleteAutoSleepButton=(Button) findViewById(R.id.buttonDeleteAutoSleep);
        deleteAutoSleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the inner list is cleared; the wrapper object stays, because toJson and the
                // checks in refreshSummaries dereference it. Clearing also lifts the block on the
                // call button.
                config.actions.automations.automations=null;
                autoSleepText.setText(getString(R.string.textNoAutomationsSet));
                deleteAutoSleepButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupSleepCall() {
        // Process the click on the call button
        ((Button)findViewById(R.id.buttonCallSleep)).setOnClickListener(new OnClickListener() {
            // The call picker is blocked while sleep emails or a non-empty automation list exist,
            // mirroring the checks in the email and automation buttons. The automations object
            // itself is null-checked here as well. The picked contact returns under request 4400
            // and is applied by setSleepCallContact.
            @Override
            public void onClick(View view) {
                // Double check no emails or automations are configured before launching the work flow
                if ((config.actions.emails!=null && !config.actions.emails.isEmpty()) ||
                        (config.actions.automations!=null && config.actions.automations.automations!=null
                                && !config.actions.automations.automations.isEmpty())) {
                    Toast.makeText(SleepActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
                    return;
                }

				// Launch the contact picker
                IdidHelper.pickContact(SleepActionActivity.this, 4400);
            }
        });
        final TextView callSleepText=(TextView) findViewById(R.id.textCallSleep);
        final Button deleteCallSleepButton=(Button) findViewById(R.id.buttonDeleteCallSleep);
        deleteCallSleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the number lifts the block on the email and automation buttons.
                config.actions.callNumber=null;
                callSleepText.setText(getString(R.string.textNoCallSet));
                deleteCallSleepButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupSleepText() {
        // Process the click of the text button
        ((Button)findViewById(R.id.buttonTextSleep)).setOnClickListener(new OnClickListener() {
            // Texts have no exclusion check. The picked contact returns under request 4800, and
            // setSleepTextContact then opens the message dialog.
            @Override
            public void onClick(View view) {
                IdidHelper.pickContact(SleepActionActivity.this, 4800);
            }
        });
        final TextView textSleepText=(TextView) findViewById(R.id.textTextSleep);
        final Button deleteTextSleepButton=(Button) findViewById(R.id.buttonDeleteTextSleep);
        deleteTextSleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Number and message are cleared together. refreshSummaries decides whether a text
                // is set from textNumber alone.
                config.actions.textNumber=null;
                config.actions.text=null;
                textSleepText.setText(getString(R.string.textNoTextSet));
                deleteTextSleepButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupSleepEmail() {
        // Process the click of the email button
        ((Button)findViewById(R.id.buttonEmailSleep)).setOnClickListener(new OnClickListener() {
            // Blocked while a sleep call number is set. The picked contact returns under request
            // 4600 and is applied by setSleepEmailContact.
            @Override
            public void onClick(View view) {
                // Double check no call number is configured before launching the work flow
                if (config.actions.callNumber!=null && !config.actions.callNumber.isEmpty()) {
                    Toast.makeText(SleepActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
                    return;
                }

				// Launch the contact picker
                IdidHelper.pickContact(SleepActionActivity.this, 4600);
            }
        });
        final TextView emailSleepText=(TextView) findViewById(R.id.textEmailSleep);
        final Button deleteEmailSleepButton=(Button) findViewById(R.id.buttonDeleteEmailSleep);
        deleteEmailSleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The recipients and the message are cleared together; clearing the emails lifts
                // the block on the call button.
                config.actions.emails=null;
                config.actions.emailText=null;
                emailSleepText.setText(getString(R.string.textNoEmailSet));
                deleteEmailSleepButton.setVisibility(View.GONE);
            }
        });
    }

    // The notes dialog shows the signed-in user's own contact card, built once here from
    // SharingManager's email. When no contact matches, a blank FriendInfo named with textSelf is
    // used, so buildMessageView always receives a non-null contact.
    private void setupSleepNotes() {
        // Build the contact info structure for the logged in user
        FriendInfo selfFriend=FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
        if (selfFriend==null) {
            selfFriend=new FriendInfo();
            selfFriend.setDisplayName(getString(R.string.textSelf));
        }

        // Process the click of the notes button
        final FriendInfo friendInfo=selfFriend;
        ((Button)findViewById(R.id.buttonNotesSleep)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create the dialog
                final Dialog dialog = new Dialog(SleepActionActivity.this);
                // The dialog has no title, a transparent background and half-strength dimming
                // behind it. Every message and picker dialog in this class is set up the same way.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.5f);

                // Build and show the message dialog
                View root=buildMessageView(friendInfo);
                dialog.setContentView(root);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // Back and outside taps cancel the dialog, and cancelling also dismisses it, so
                // the typed note is stored however the dialog closes. An empty entry is stored as
                // "". This handler still shows the label and delete button for it, while
                // refreshSummaries later treats it as not set.
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        EditText editText=(EditText) dialog.findViewById(R.id.editTextMessage);
                        config.actions.notes=editText.getText().toString();
                        TextView textSleepNotes=(TextView) findViewById(R.id.textNotesSleep);
                        textSleepNotes.setText(describeNotesAction(config.actions));
                        textSleepNotes.setVisibility(View.VISIBLE);
                        Button deleteNotesSleepButton=(Button) findViewById(R.id.buttonDeleteNotesSleep);
                        deleteNotesSleepButton.setVisibility(View.VISIBLE);
                    }
                });
                dialog.show();
            }
        });
        // The label and delete button are looked up once and captured. setContentView runs only in
        // onCreate, so these references stay valid.
        final TextView notesSleepText=(TextView) findViewById(R.id.textNotesSleep);
        final Button deleteNotesSleepButton=(Button) findViewById(R.id.buttonDeleteNotesSleep);
        deleteNotesSleepButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                config.actions.notes=null;
                notesSleepText.setText(getString(R.string.textNoNotesSet));
                deleteNotesSleepButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupSleepSettings() {
        ((Button)findViewById(R.id.buttonSettingsSleep)).setOnClickListener(new OnClickListener() {
            // Sends the current sleep settings as JSON, plus an intro string, under request 3400.
            // The edited JSON returns under the same keySettings key.
            @Override
            public void onClick(View view) {
                // Start work flow
				Intent intent=new Intent(SleepActionActivity.this, SettingsActivity.class);
				intent.putExtra("keySettings", config.actions.settings.toJson());
				intent.putExtra("keySettingsIntro", getString(R.string.textSleepActionsSettingsSleep));
				startActivityForResult(intent, 3400);
            }
        });
    }

    // Requires a non-empty display name. The mobile number is preferred; otherwise getPhoneNumber
    // is stored whatever it holds. Only config changes here, and the label is redrawn by the
    // refreshSummaries in the onResume that follows the result.
    private void setSleepCallContact(FriendInfo friendInfo) {
        // Get the phone number to call
        if (friendInfo!=null && friendInfo.getDisplayName()!=null && !friendInfo.getDisplayName().isEmpty()) {
            if (friendInfo.getMobileNumber()!=null && !friendInfo.getMobileNumber().isEmpty()) config.actions.callNumber=friendInfo.getMobileNumber();
            else config.actions.callNumber=friendInfo.getPhoneNumber();
        }
    }

    // Requires a name and a non-empty mobile number; unlike the call setter, there is no fallback
    // to getPhoneNumber. The number is stored at once, then a message dialog for that contact
    // opens. The dialog's dismiss listener stores the message and redraws the label. When the
    // contact has no mobile number, a toast names it by replacing %s in errorNoMobileNumber, or
    // with an empty string when the name is null.
    public void setSleepTextContact(final FriendInfo friendInfo) {
        // Get the phone number to text
        final Dialog dialog;
        if (friendInfo!=null && friendInfo.getDisplayName()!=null && !friendInfo.getDisplayName().isEmpty() &&
                friendInfo.getMobileNumber()!=null && !friendInfo.getMobileNumber().isEmpty()) {
            config.actions.textNumber=friendInfo.getMobileNumber();

            // Create the dialog
            dialog=new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.5f);

            // Build and show the message dialog
            View root=buildMessageView(friendInfo);
            dialog.setContentView(root);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EditText editText=(EditText) dialog.findViewById(R.id.editTextMessage);
                    // The edit field is looked up on the dialog, not the activity. The message is
                    // stored even when it is empty.
                    config.actions.text = editText.getText().toString();
                    TextView textSleepText=(TextView) findViewById(R.id.textTextSleep);
                    textSleepText.setText(describeTextAction(config.actions, friendInfo));
                    textSleepText.setVisibility(View.VISIBLE);
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this,
                    iDidApplication.getInstance().getString(R.string.errorNoMobileNumber).replace("%s", friendInfo.getDisplayName()!=null ? friendInfo.getDisplayName() : ""), Toast.LENGTH_SHORT).show();
        }
    }

    // Requires a name and a non-empty email list. The whole list is stored as the recipients, then
    // the message dialog collects emailText on dismiss. When the contact has no emails, a fixed
    // toast is shown and config is unchanged.
    public void setSleepEmailContact(final FriendInfo friendInfo) {
        // Get the emails to write to
        final Dialog dialog;
        if (friendInfo!=null && friendInfo.getDisplayName()!=null && !friendInfo.getDisplayName().isEmpty() &&
                friendInfo.getEmails()!=null && !friendInfo.getEmails().isEmpty()) {
            config.actions.emails = friendInfo.getEmails();

            // Create the dialog
            dialog=new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.5f);

            // Build and show the message dialog
            View root=buildMessageView(friendInfo);
            dialog.setContentView(root);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EditText editText=(EditText) dialog.findViewById(R.id.editTextMessage);
                    config.actions.emailText = editText.getText().toString();
                    TextView textSleepEmail=(TextView) findViewById(R.id.textEmailSleep);
                    textSleepEmail.setText(describeEmailAction(config.actions, friendInfo));
                    textSleepEmail.setVisibility(View.VISIBLE);
                }
            });
            // Only the two email dialogs are widened to the parent width; the text and notes
            // dialogs keep the default width. The attributes are applied before show.
            WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.show();
        } else {
            Toast.makeText(this, R.string.errorNoEmailsForContact, Toast.LENGTH_SHORT).show();
        }
    }

    // Wires the wakeup column with the same six rows as the sleep column. Each row acts on
    // config.legacyActions and uses its own request code: 3700 for automations, 4700 for call,
    // 4500 for text, 4900 for email and 3500 for settings.
    private void setupWakeupControls() {
        // Setup the wakeup controls
        setupWakeupAutomation();
        setupWakeupCall();
        setupWakeupText();
        setupWakeupEmail();
        setupWakeupNotes();
        setupWakeupSettings();
    }

    private void setupWakeupAutomation() {
        ((Button)findViewById(R.id.buttonAutoWakeup)).setOnClickListener(new OnClickListener() {
            // Same exclusion rule as the sleep automation button, checked against the wakeup call
            // number.
            @Override
            public void onClick(View view) {
                // Double check no call number is configured before launching the work flow
                if (config.legacyActions.callNumber!=null && !config.legacyActions.callNumber.isEmpty()) {
                    Toast.makeText(SleepActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Launch the automation work flow
                Intent intent=new Intent(SleepActionActivity.this, ListAutomationsActivity.class);
                if (config.legacyActions.automations.automations!=null && !config.legacyActions.automations.automations.isEmpty())
                    intent.putExtra("keyAutomations", config.legacyActions.automations.toJson());
                startActivityForResult(intent, 3700);
            }
        });
        final TextView autoWakeupText=(TextView) findViewById(R.id.textAutoWakeup);
        final Button deleteAutoWakeupButton=(Button) findViewById(R.id.buttonDeleteAutoWakeup);
        deleteAutoWakeupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // As on the sleep side, only the inner list becomes null so the wrapper stays
                // usable.
                config.legacyActions.automations.automations=null;
                autoWakeupText.setText(getString(R.string.textNoAutomationsSet));
                deleteAutoWakeupButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupWakeupCall() {
        // Process the click on the call button
        ((Button)findViewById(R.id.buttonCallWakeup)).setOnClickListener(new OnClickListener() {
            // Blocked while wakeup emails or a non-empty wakeup automation list exist. The picked
            // contact returns under request 4700 and is applied by setWakeupCallContact.
            @Override
            public void onClick(View view) {
                // Double check no emails or automations are configured before launching the work flow
                if ((config.legacyActions.emails!=null && !config.legacyActions.emails.isEmpty()) ||
                        (config.legacyActions.automations!=null && config.legacyActions.automations.automations!=null
                                && !config.legacyActions.automations.automations.isEmpty())) {
                    Toast.makeText(SleepActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Launch the contact picker
                IdidHelper.pickContact(SleepActionActivity.this, 4700);
            }
        });
        final TextView callWakeupText=(TextView) findViewById(R.id.textCallWakeup);
        final Button deleteCallWakeupButton=(Button) findViewById(R.id.buttonDeleteCallWakeup);
        deleteCallWakeupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                config.legacyActions.callNumber=null;
                callWakeupText.setText(getString(R.string.textNoCallSet));
                deleteCallWakeupButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupWakeupText() {
        // Process the click of the text button
        ((Button)findViewById(R.id.buttonTextWakeup)).setOnClickListener(new OnClickListener() {
            // No exclusion check. The picked contact returns under request 4500 and is applied by
            // setWakeupTextContact.
            @Override
            public void onClick(View view) {
                IdidHelper.pickContact(SleepActionActivity.this, 4500);
            }
        });
        final TextView textWakeupText=(TextView) findViewById(R.id.textTextWakeup);
        final Button deleteTextWakeupButton=(Button) findViewById(R.id.buttonDeleteTextWakeup);
        deleteTextWakeupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                config.legacyActions.textNumber=null;
                config.legacyActions.text=null;
                textWakeupText.setText(getString(R.string.textNoTextSet));
                deleteTextWakeupButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupWakeupEmail() {
        // Process the click of the email button
        ((Button)findViewById(R.id.buttonEmailWakeup)).setOnClickListener(new OnClickListener() {
            // Blocked while a wakeup call number is set. The picked contact returns under request
            // 4900 and is applied by setWakeupEmailContact.
            @Override
            public void onClick(View view) {
                // Double check no call number is configured before launching the work flow
                if (config.legacyActions.callNumber!=null && !config.legacyActions.callNumber.isEmpty()) {
                    Toast.makeText(SleepActionActivity.this, R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Launch the contact picker
                IdidHelper.pickContact(SleepActionActivity.this, 4900);
            }
        });
        final TextView emailWakeupText=(TextView) findViewById(R.id.textEmailWakeup);
        final Button deleteEmailWakeupButton=(Button) findViewById(R.id.buttonDeleteEmailWakeup);
        deleteEmailWakeupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                config.legacyActions.emails=null;
                config.legacyActions.emailText=null;
                emailWakeupText.setText(getString(R.string.textNoEmailSet));
                deleteEmailWakeupButton.setVisibility(View.GONE);
            }
        });
    }

    // Builds the same self contact card as the sleep notes row, with the same fallback to a blank
    // FriendInfo named textSelf.
    private void setupWakeupNotes() {
        // Build the contact info structure for the logged in user
        FriendInfo selfFriend=FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
        if (selfFriend==null) {
            selfFriend=new FriendInfo();
            selfFriend.setDisplayName(getString(R.string.textSelf));
        }

        // Process the click of the notes button
        final FriendInfo friendInfo=selfFriend;
        ((Button)findViewById(R.id.buttonNotesWakeup)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create the dialog
                final Dialog dialog = new Dialog(SleepActionActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.5f);

                // Build and show the message dialog
                View root=buildMessageView(friendInfo);
                dialog.setContentView(root);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        EditText editText=(EditText) dialog.findViewById(R.id.editTextMessage);
                        // The note goes into config.legacyActions and is stored even when empty,
                        // exactly as on the sleep side.
                        config.legacyActions.notes=editText.getText().toString();
                        TextView textWakeupNotes=(TextView) findViewById(R.id.textNotesWakeup);
                        textWakeupNotes.setText(describeNotesAction(config.legacyActions));
                        textWakeupNotes.setVisibility(View.VISIBLE);
                        Button deleteNotesWakeupButton=(Button) findViewById(R.id.buttonDeleteNotesWakeup);
                        deleteNotesWakeupButton.setVisibility(View.VISIBLE);
                    }
                });
                dialog.show();
            }
        });
        final TextView notesWakeupText=(TextView) findViewById(R.id.textNotesWakeup);
        final Button deleteNotesWakeupButton=(Button) findViewById(R.id.buttonDeleteNotesWakeup);
        deleteNotesWakeupButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                config.legacyActions.notes=null;
                notesWakeupText.setText(getString(R.string.textNoNotesSet));
                deleteNotesWakeupButton.setVisibility(View.GONE);
            }
        });
    }

    private void setupWakeupSettings() {
        ((Button)findViewById(R.id.buttonSettingsWakeup)).setOnClickListener(new OnClickListener() {
            // Sends the wakeup settings with the wakeup intro string under request 3500. The reply
            // is parsed into config.legacyActions.settings.
            @Override
            public void onClick(View view) {
                // Start work flow
                Intent intent=new Intent(SleepActionActivity.this, SettingsActivity.class);
                intent.putExtra("keySettings", config.legacyActions.settings.toJson());
                intent.putExtra("keySettingsIntro", getString(R.string.textSleepActionsSettingsWakeup));
                startActivityForResult(intent, 3500);
            }
        });
    }

    // Same rule as setSleepCallContact, written to the wakeup call number. The label is refreshed
    // by the following onResume.
    private void setWakeupCallContact(FriendInfo friendInfo) {
        // Get the phone number to call
        if (friendInfo!=null && friendInfo.getDisplayName()!=null && !friendInfo.getDisplayName().isEmpty()) {
            if (friendInfo.getMobileNumber()!=null && !friendInfo.getMobileNumber().isEmpty()) config.legacyActions.callNumber=friendInfo.getMobileNumber();
            else config.legacyActions.callNumber=friendInfo.getPhoneNumber();
        }
    }

    // Same flow as setSleepTextContact: the mobile number is stored into config.legacyActions, and
    // the message is stored when the dialog is dismissed.
    public void setWakeupTextContact(final FriendInfo friendInfo) {
        // Get the phone number to text
        final Dialog dialog;
        if (friendInfo!=null && friendInfo.getDisplayName()!=null && !friendInfo.getDisplayName().isEmpty() &&
                friendInfo.getMobileNumber()!=null && !friendInfo.getMobileNumber().isEmpty()) {
            config.legacyActions.textNumber=friendInfo.getMobileNumber();

            // Create the dialog
            dialog=new Dialog(SleepActionActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.5f);

            // Build and show the message dialog
            View root=buildMessageView(friendInfo);
            dialog.setContentView(root);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EditText editText=(EditText) dialog.findViewById(R.id.editTextMessage);
                    config.legacyActions.text = editText.getText().toString();
                    TextView textWakeupText=(TextView) findViewById(R.id.textTextWakeup);
                    textWakeupText.setText(describeTextAction(config.legacyActions, friendInfo));
                    textWakeupText.setVisibility(View.VISIBLE);
                }
            });
            dialog.show();
        } else {
            Toast.makeText(this,
                    iDidApplication.getInstance().getString(R.string.errorNoMobileNumber).replace("%s", friendInfo.getDisplayName()!=null ? friendInfo.getDisplayName() : ""), Toast.LENGTH_SHORT).show();
        }
    }

    // Same flow as setSleepEmailContact: the contact's whole email list becomes the wakeup
    // recipients, and the message is stored when the dialog is dismissed.
    public void setWakeupEmailContact(final FriendInfo friendInfo) {
        // Get the emails to write to
        final Dialog dialog;
        if (friendInfo!=null && friendInfo.getDisplayName()!=null && !friendInfo.getDisplayName().isEmpty() &&
                friendInfo.getEmails()!=null && !friendInfo.getEmails().isEmpty()) {
            config.legacyActions.emails = friendInfo.getEmails();

            // Create the dialog
            dialog=new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.5f);

            // Build and show the message dialog
            View root=buildMessageView(friendInfo);
            dialog.setContentView(root);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EditText editText=(EditText) dialog.findViewById(R.id.editTextMessage);
                    config.legacyActions.emailText = editText.getText().toString();
                    TextView textWakeupEmail=(TextView) findViewById(R.id.textEmailWakeup);
                    textWakeupEmail.setText(describeEmailAction(config.legacyActions, friendInfo));
                    textWakeupEmail.setVisibility(View.VISIBLE);
                }
            });
            WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(layoutParams);
            dialog.show();
        } else {
            Toast.makeText(this, R.string.errorNoEmailsForContact, Toast.LENGTH_SHORT).show();
        }
    }

    // endregion

    // region Action descriptions
    private String describeCallAction(Actions actions, FriendInfo friendInfo) {
        // Joins four parts with single spaces. If actionCall were "Call" and textAt were "at", a
        // contact named Ann would give "Call Ann at " followed by the number formatted by
        // IdidHelper.
        return getString(R.string.actionCall)+" "+ friendInfo.getDisplayName()+" "+getString(R.string.textAt)+" "+ IdidHelper.formatPhoneNumber(actions.callNumber);
    }

    private String describeTextAction(Actions actions, FriendInfo friendInfo) {
        // Appends textWith and the message in double quotes. Java string concatenation renders a
        // null message as the word null.
        return getString(R.string.actionText)+" "+ friendInfo.getDisplayName()+" "+getString(R.string.textAt)+" "+
                IdidHelper.formatPhoneNumber(actions.textNumber)+" "+getString(R.string.textWith)+" \""+ actions.text +"\"";
    }

    private String describeNotesAction(Actions actions) {
        // The stored note is wrapped in double quotes after the textRemindMeWithNote prefix.
        return getString(R.string.textRemindMeWithNote)+" \""+ actions.notes +"\"";
    }

    private String getAutomationsSummary() {
	    // Returns the same fixed string whatever the number of automations; the empty-string
	    // prefix only forces string concatenation.
	    return ""+getString(R.string.textAutomationsSet);
    }

    private String describeEmailAction(Actions actions, FriendInfo friendInfo) {
        // The recipients come from the actions' stored list, not the contact's, joined by
        // IdidHelper.joinCommaList. The message is quoted as in the text description.
        return getString(R.string.actionEmail)+" "+ friendInfo.getDisplayName()+" "+getString(R.string.textAt)+" "+
                IdidHelper.joinCommaList(actions.emails, true)+" "+getString(R.string.textWith)+" \""+ actions.emailText +"\"";
    }

    private View buildMessageView(FriendInfo friendInfo) {
        // The layout is inflated against the content view without attaching it, so layout
        // parameters resolve while the dialog that receives it becomes its parent.
        ViewGroup root=(ViewGroup) getLayoutInflater().inflate(R.layout.message, (ViewGroup) findViewById(android.R.id.content), false);

        // Output the photo if any
        ImageView imageView=(ImageView) root.findViewById(R.id.imagePhotoThumb);
        // Photo rule: null or empty shows the platform picture frame. Any string starting with
        // http, which also covers https, is loaded from the network by IdidHelper. Anything else
        // is parsed as a local URI.
        if (friendInfo.getPhoto()==null || friendInfo.getPhoto().isEmpty()) {
            imageView.setImageResource(android.R.drawable.picture_frame);
        } else if (friendInfo.getPhoto().startsWith("http") || friendInfo.getPhoto().startsWith("https")) {
            IdidHelper.loadImageFromUrl(imageView, friendInfo.getPhoto());
        } else {
            imageView.setImageURI(Uri.parse(friendInfo.getPhoto()));
        }

        // Output the name of the friend
        TextView textView=(TextView) root.findViewById(R.id.textFriendName);
        textView.setText(friendInfo.getDisplayName());

        // Output the extra address
        textView=(TextView) root.findViewById(R.id.textFriendAddress);
        // The address line is the mobile number, then "; " and the joined emails. With no mobile
        // number the line begins with "; ". With no emails it is the number alone, and with
        // neither it is empty.
        StringBuilder extraAddress=new StringBuilder();
        if (friendInfo.getMobileNumber()!=null && !friendInfo.getMobileNumber().isEmpty()) extraAddress.append(friendInfo.getMobileNumber());
        if (friendInfo.getEmails()!=null && !friendInfo.getEmails().isEmpty()) {
            extraAddress.append("; ");
            extraAddress.append(IdidHelper.joinCommaList(friendInfo.getEmails(), true));
        }
        textView.setText(extraAddress.toString());

        return root;
    }

    // endregion

    // region Activity result processing
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are applied. A non-OK result for 3100 resets ringtoneRequestType,
        // and other non-OK results are ignored. Codes 3100, 3400, 3500, 700, 3600 and 3700 have
        // their own branches. Any other code is treated as a single contact pick: the returned URI
        // is resolved first, then dispatched by code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK) {
            if (requestCode==3100) {
                // The picked URI is stored at once rather than on Done. Only the button's title is
                // refreshed; its tag is set only during setup.
                Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri!=null && ringtoneRequestType==RingtoneManager.TYPE_ALARM) {
                    Button ringtoneBtn=(Button)findViewById(R.id.buttonWakeupSound);
                    config.setWakeupRingtoneUri(uri.toString());
                    Ringtone ringtone=RingtoneManager.getRingtone(this, uri);
                    if (ringtone!=null) {
                        ringtoneBtn.setText(ringtone.getTitle(this));
                        ringtone.stop();
                    }
                }
            } else if (requestCode==3400) {
                try {
                    // A missing or empty extra changes nothing. Errors from Settings.fromJson are
                    // caught and printed, leaving the previous settings in place.
                    String settingsJson=data.getStringExtra("keySettings");
                    if (settingsJson!=null && !settingsJson.isEmpty()) {
                        config.actions.settings=Settings.fromJson(settingsJson);
                        TextView textSleepSettings=(TextView)findViewById(R.id.textSettingsSleep);
                        textSleepSettings.setText(config.actions.settings.getSummary());
                        textSleepSettings.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode==3500) {
                try {
                    String settingsJson=data.getStringExtra("keySettings");
                    if (settingsJson!=null && !settingsJson.isEmpty()) {
                        // The parsed object replaces the wakeup settings wholesale, and the label
                        // is shown even if the new summary is empty.
                        config.legacyActions.settings=Settings.fromJson(settingsJson);
                        TextView textWakeupSettings=(TextView)findViewById(R.id.textSettingsWakeup);
                        textWakeupSettings.setText(config.legacyActions.settings.getSummary());
                        textWakeupSettings.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode==700) {
                // Both lists are stored as returned; getStringArrayListExtra yields null for a
                // missing extra.
                config.setThey(data.getStringArrayListExtra("keySelectedContacts"));
                config.setRemovedThey(data.getStringArrayListExtra("keyUnselectedContacts"));
            } else if (requestCode==3600) {
				try {
					String automationsJson=data.getStringExtra("keyAutomations");
					if (automationsJson!=null && !automationsJson.isEmpty()) {
						// The whole automations object is replaced by the parsed one, and the
						// row's label and delete button are shown. A parse failure leaves the
						// previous object and the row as they were.
						config.actions.automations=Automations.fromJson(automationsJson);
						TextView textAutoSleep=(TextView)findViewById(R.id.textAutoSleep);
						textAutoSleep.setText(getAutomationsSummary());
						textAutoSleep.setVisibility(View.VISIBLE);
						Button deleteAutoSleepButton=(Button) findViewById(R.id.buttonDeleteAutoSleep);
						deleteAutoSleepButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            } else if (requestCode==3700) {
				try {
					String automationsJson=data.getStringExtra("keyAutomations");
					if (automationsJson!=null && !automationsJson.isEmpty()) {
						// Same handling as request 3600, applied to the wakeup automations.
						config.legacyActions.automations=Automations.fromJson(automationsJson);
						TextView textAutoWakeup=(TextView)findViewById(R.id.textAutoWakeup);
						textAutoWakeup.setText(getAutomationsSummary());
						textAutoWakeup.setVisibility(View.VISIBLE);
						Button deleteAutoWakeupButton=(Button) findViewById(R.id.buttonDeleteAutoWakeup);
						deleteAutoWakeupButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
                // The contact is resolved from the returned URI before dispatch. For example,
                // request 4800 goes to setSleepTextContact, which opens the message dialog. A
                // resolved contact for a code not listed here is dropped without feedback, while a
                // null contact shows the errorProcesingContact toast.
                FriendInfo selected=FriendInfo.populateFromUri(this, data.getData());
                if (selected!=null) {
                    if (requestCode==4400) setSleepCallContact(selected);
                    else if (requestCode==4800) setSleepTextContact(selected);
                    else if (requestCode==4600) setSleepEmailContact(selected);
                    else if (requestCode==4700) setWakeupCallContact(selected);
                    else if (requestCode==4500) setWakeupTextContact(selected);
                    else if (requestCode==4900) setWakeupEmailContact(selected);
                }
                else Toast.makeText(this, R.string.errorProcesingContact, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode==3100) {
            // After a cancelled ringtone pick the type is cleared, so a later OK result for 3100
            // is applied only after the button has set the type again.
            ringtoneRequestType=-1;
        }
    }
    // endregion

    // Dialog that pops a series of buttons to set the amount of minutes prior to the next meeting to wake up
    private void showMinutesPicker(TextView pickee) {
        // The dialog subclass calls cancel after the default back handling. The button row is
        // built with a reference to this dialog so each button can dismiss it.
        final Dialog dialog=new Dialog(this) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                cancel(); // Called to cancel the event and close the modal dialog
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View root=buildMinutesButtons(dialog, pickee);
        dialog.setContentView(root);
        dialog.show();
    }

    private View buildMinutesButtons (final Dialog dialog, final TextView pickee) {
        ViewGroup root=(ViewGroup) getLayoutInflater().inflate(R.layout.horizontal_layout, (ViewGroup) findViewById(android.R.id.content), false);

        // Produces four buttons, for 30, 60, 90 and 120 minutes. Each button carries its value as
        // an Integer tag. Picking 90 sets the caller's label to "90", stores 90 through
        // setMinutesBeforeMeeting and dismisses the dialog.
        for (int minutes=30; minutes<=120; minutes+=30) {
            ViewGroup view=(ViewGroup) getLayoutInflater().inflate(R.layout.button_bar_button, (ViewGroup) findViewById(android.R.id.content), false);
            Button button=(Button) view.findViewById(R.id.button);
            button.setTag(Integer.valueOf(minutes));
            button.setText(Integer.toString(minutes));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickee.setText(((Button)view).getText());
                    config.setMinutesBeforeMeeting(((Integer)((Button)view).getTag()).intValue());
                    dialog.dismiss();
                }
            });
            // Each button's inflated wrapper is added in loop order, so the values appear left to
            // right in ascending order.
            root.addView(view);
        }
        return root;
    }

    // Dialog that pops a series of buttons to set the minimum amount of hours to sleep prior to the wakeup
    private void showHoursPicker(TextView pickee) {
        // Same dialog setup as showMinutesPicker, filled with the hour buttons.
        final Dialog dialog=new Dialog(this) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                cancel(); // Called to cancel the event and close the modal dialog
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View root=buildHoursButtons(dialog, pickee);
        dialog.setContentView(root);
        dialog.show();
    }

    private View buildHoursButtons (final Dialog dialog, final TextView pickee) {
        ViewGroup root=(ViewGroup) getLayoutInflater().inflate(R.layout.horizontal_layout, (ViewGroup) findViewById(android.R.id.content), false);

        // Produces five buttons, 5 through 9; the loop variable holds hours. Picking 7 sets the
        // caller's label to "7", stores 7 through setMinSleepHours and dismisses the dialog.
        for (int minutes=5; minutes<=9; minutes++) {
            ViewGroup view=(ViewGroup) getLayoutInflater().inflate(R.layout.button_bar_button, (ViewGroup) findViewById(android.R.id.content), false);
            Button button=(Button) view.findViewById(R.id.button);
            button.setTag(Integer.valueOf(minutes));
            button.setText(Integer.toString(minutes));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickee.setText(((Button)view).getText());
                    config.setMinSleepHours(((Integer)((Button)view).getTag()).intValue());
                    dialog.dismiss();
                }
            });
            root.addView(view);
        }
        return root;
    }

}
