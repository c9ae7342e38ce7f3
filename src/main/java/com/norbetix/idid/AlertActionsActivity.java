/*
 * Edits one alert-actions record on an Android screen. The record is either loaded by id from
 * AlertActionsDatabase or built from intent extras. The screen shows who the alert concerns and
 * which place it uses, and lets the user attach automations, a call, a text, an email, a note and
 * settings. Pickers and child activities report back through onActivityResult, which routes on the
 * request code to the apply methods or JSON parsing; these change the shared alertActions object
 * in place and refresh its summary rows. Done passes the record to saveAlertActions, Delete passes
 * it to removeAlertActions, and back returns RESULT_CANCELED without saving.
 */
package com.norbetix.idid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AlertActionsDatabase;
import unnamed.FriendLookup;
import unnamed.InviteDialogs;
import unnamed.IdidHelper;
import unnamed.PlaceDatabase;
import unnamed.PlaceFinder;
import unnamed.SharingManager;
import unnamed.Venue;

public class AlertActionsActivity extends iDidBaseActivity {
  private static final String TAG = AlertActionsActivity.class.getSimpleName();

  /**
   * The record being edited. Every click handler, dialog and result handler reads and writes its
   * fields directly. It stays null when onCreate received no intent, and onResume then closes the
   * screen.
   */
  AlertActions alertActions = null;
  Button selectFriendButton = null;
  Button selectPlaceButton = null;
  /**
   * Assigned in setupPickers rather than onCreate. Done parses its label as whole miles, so the
   * distance grid must only ever put integer labels on it.
   */
  Button distanceButton = null;
  TextView friendEmailView = null;
  TextView placeAddressView = null;
  ImageView friendPhotoView = null;
  ImageView placePhotoView = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.alert_actions);

    selectFriendButton = (Button) findViewById(R.id.buttonSelectFriend);
    selectPlaceButton = (Button) findViewById(R.id.buttonSelectPlace);
    friendPhotoView = (ImageView) findViewById(R.id.imageFriendPhoto);
    placePhotoView = (ImageView) findViewById(R.id.imagePlacePhoto);
    friendEmailView = (TextView) findViewById(R.id.textFriendEmail);
    placeAddressView = (TextView) findViewById(R.id.textPlaceAddress);
    
    Intent intent = getIntent();

    if (intent != null) {
      // -1 is the "no id" sentinel. Any other value is treated as an existing record and looked
      // up.
      long alertActionId = intent.getLongExtra("keyAlertActionId", -1);
      if (alertActionId != -1) {
        alertActions = AlertActionsDatabase.getInstance().getById(alertActionId);
        // Unknown id: report it and close before any view is populated or wired.
        if (alertActions == null) {
          Toast.makeText(this, R.string.errorNoSuchAlert, Toast.LENGTH_SHORT).show();
          finish();
          return;
        }
      } else {
        // New record: fields come straight from the extras. A missing string extra leaves null,
        // and missing coordinates default to 0, which populateViews and loadPlace read as "no
        // coordinates".
        alertActions = AlertActionsManager.getInstance().createAlertActions();
        alertActions.query = intent.getStringExtra("keyFriendEmail");
        alertActions.placeId = intent.getStringExtra("keyPlaceId");
        alertActions.address = intent.getStringExtra("keyAddress");
        alertActions.placeName = intent.getStringExtra("keyPlaceName");
        alertActions.latitude = intent.getDoubleExtra("keyLatitude", 0);
        alertActions.longitude = intent.getDoubleExtra("keyLongitude", 0);
      }

      // populateViews fills the friend and place rows and wires the pickers. setupButtons wires
      // the action rows, which all read alertActions.actions.
      populateViews();
      setupButtons();
      
      Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
      buttonDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Hands the record to the manager for removal and closes without a result code.
          AlertActionsManager.getInstance().removeAlertActions(alertActions);
          Toast.makeText(AlertActionsActivity.this, R.string.textAlertActionDeleted, Toast.LENGTH_SHORT)
              .show();
          finish();
        }
      });
      
      Button buttonDone = (Button) findViewById(R.id.buttonDone);
      buttonDone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Miles to meters.
          int distance = (int) (Integer.valueOf(distanceButton.getText()
              .toString()) * 1609.34);
          // A choice of "0" miles falls back to the radius of the custom place matching placeId,
          // or 300 meters when no such place is found.
          if (distance == 0) {
            // No distance. Use the place's radius, if known.
            Venue place = PlaceDatabase.getInstance().findCustomPlaceByKey(alertActions.placeId);
            alertActions.setDistance(place != null? place.radius : 300);
          } else {
            alertActions.setDistance(distance);
          }
          // Only this path stores the edited record through saveAlertActions before closing.
          AlertActionsManager.getInstance().saveAlertActions(alertActions);
          finish();
        }
      });
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();

    // onActivityResult is delivered before onResume, so this refresh also reflects values that
    // child activities returned.
    if (alertActions == null) {
      finish();
    } else {
      updateActionViews();
    }
  }

  /**
   * Recomputes every summary row and its delete button from alertActions.actions. For call, text
   * and email rows, a null contact lookup leaves the row's text and button as they already were.
   */
  private void updateActionViews() {
    final TextView textAuto = (TextView) findViewById(R.id.textAuto);
    final Button buttonDeleteAuto = (Button) findViewById(R.id.buttonDeleteAuto);
    // A null list and an empty list both count as "no automations".
    if (alertActions.actions.automations.automations == null
        || alertActions.actions.automations.automations.isEmpty()) {
      textAuto.setText(getString(R.string.textNoAutomationsSet));
      buttonDeleteAuto.setVisibility(View.GONE);
    } else {
      textAuto.setText(getAutomationsSummary());
      textAuto.setVisibility(View.VISIBLE);
      buttonDeleteAuto.setVisibility(View.VISIBLE);
    }

    final TextView textCall = (TextView) findViewById(R.id.textCall);
    final Button buttonDeleteCall = (Button) findViewById(R.id.buttonDeleteCall);
    if (alertActions.actions.callNumber == null
        || alertActions.actions.callNumber.isEmpty()) {
      textCall.setText(getString(R.string.textNoCallSet));
      buttonDeleteCall.setVisibility(View.GONE);
    } else {
      // Resolves the stored number back to a contact so the summary can show a display name.
      FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
          alertActions.actions.callNumber);
      if (info != null) {
        textCall.setText(describeCall(alertActions.actions, info));
        buttonDeleteCall.setVisibility(View.VISIBLE);
      }
    }

    final TextView textText = (TextView) findViewById(R.id.textText);
    final Button buttonDeleteText = (Button) findViewById(R.id.buttonDeleteText);
    if (alertActions.actions.textNumber == null
        || alertActions.actions.textNumber.isEmpty()) {
      textText.setText(getString(R.string.textNoTextSet));
      buttonDeleteText.setVisibility(View.GONE);
    } else {
      FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
          alertActions.actions.textNumber);
      if (info != null) {
        textText.setText(describeText(alertActions.actions, info));
        buttonDeleteText.setVisibility(View.VISIBLE);
      }
    }

    final TextView textEmail = (TextView) findViewById(R.id.textEmail);
    final Button buttonDeleteEmail = (Button) findViewById(R.id.buttonDeleteEmail);
    if (alertActions.actions.emails == null
        || alertActions.actions.emails.isEmpty()) {
      textEmail.setText(getString(R.string.textNoEmailSet));
      buttonDeleteEmail.setVisibility(View.GONE);
    } else {
      FriendInfo info = FriendInfo.populateFromEmails(alertActions.actions.emails);
      if (info != null) {
        textEmail.setText(describeEmail(alertActions.actions, info));
        buttonDeleteEmail.setVisibility(View.VISIBLE);
      }
    }

    final TextView textNotes = (TextView) findViewById(R.id.textNotes);
    final Button buttonDeleteNotes = (Button) findViewById(R.id.buttonDeleteNotes);
    if (alertActions.actions.notes == null
        || alertActions.actions.notes.isEmpty()) {
      textNotes.setText(getString(R.string.textNoNotesSet));
      buttonDeleteNotes.setVisibility(View.GONE);
    } else {
      textNotes.setText(describeNote(alertActions.actions));
      buttonDeleteNotes.setVisibility(View.VISIBLE);
    }

    TextView textSettings = (TextView) findViewById(R.id.textSettings);
    // A blank settings summary hides the row entirely instead of showing placeholder text.
    if (!alertActions.actions.settings.getSummary().isEmpty()) {
      textSettings.setText(alertActions.actions.settings.getSummary());
      textSettings.setVisibility(View.VISIBLE);
    } else {
      textSettings.setVisibility(View.GONE);
    }
  }

  /**
   * The friend row shows the friend from query, or the signed-in user when query is blank. The
   * place row shows a real place when any place data exists; otherwise it shows the user as the
   * place.
   */
  private void populateViews() {
    if (alertActions.query != null && !alertActions.query.isEmpty()) {
      // Show friend.
      showFriend(FriendInfo.populateFromEmail(alertActions.query));
    } else {
      showCurrentUser();
    }

    // Only non-zero coordinates count, so a record at exactly 0,0 with no id or address is treated
    // as having no place.
    if ((alertActions.placeId != null && !alertActions.placeId.isEmpty())
        || (alertActions.address != null && !alertActions.address.isEmpty())
        || (alertActions.latitude != 0) || (alertActions.longitude != 0)) {
      // Load place.
      loadPlace();
    } else {
      // No place, use the current user as the place.
      showFriendAsPlace();
    }
    
    setupPickers();
  }

  private void setupPickers() {
    selectFriendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Passes the current friend as the existing selection, or null when none is set.
        List<String> current = null;
        if (alertActions.query != null && !alertActions.query.isEmpty()) {
          current = new ArrayList<String>(1);
          current.add(alertActions.query);
        }
        // onActivityResult handles this selection under request code 1100, reading
        // keySelectedEmails.
        IdidHelper.pickEmails(AlertActionsActivity.this,
            getString(R.string.textSelectFriend), current, true);
      }
    });

    selectPlaceButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // onActivityResult handles the chosen place under request code 2600, reading keyPlaceId.
        IdidHelper.openSelectPlace(AlertActionsActivity.this, null);
      }
    });
    
    distanceButton = (Button) findViewById(R.id.buttonDistance);
    // Meters to miles.
    distanceButton.setText(new DecimalFormat("#").format(alertActions.getDistance() * 0.000621371));
    distanceButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDistancePicker(distanceButton);
      }
    });
  }

  /**
   * Fills the friend row from the given contact. A photo value starting with "http", which also
   * covers "https", is fetched remotely; any other non-empty value is parsed as a URI and set
   * directly.
   */
  private void showFriend(FriendInfo friend) {
    // Show friend name/email.
    selectFriendButton.setText(friend.getDisplayName());
    friendEmailView.setText(friend.getEmail());
    if (friend.getPhoto() != null && !friend.getPhoto().isEmpty()) {
      if (friend.getPhoto().startsWith("http")
          || friend.getPhoto().startsWith("https")) {
        IdidHelper.loadImageFromUrl(friendPhotoView, friend.getPhoto());
      } else {
        friendPhotoView.setImageURI(Uri.parse(friend.getPhoto()));
      }
    }
  }

  /**
   * Resolves the record's place in a fixed order: placeId first, then address, then coordinates.
   * Ids are looked up locally first. A missing id starting with "iDid-" is reported as an error
   * with no remote lookup; any other missing id is searched for with PlaceFinder in the
   * background.
   */
  private void loadPlace() {
    if (alertActions.placeId != null && !alertActions.placeId.isEmpty()) {
      // Load place from database.
      Venue place = PlaceDatabase.getInstance().getPlaceByKey(alertActions.placeId);
      if (place == null) {
        if (alertActions.placeId.startsWith("iDid-")) {
          Toast.makeText(iDidApplication.getInstance(), R.string.errorNoSuchPlace, Toast.LENGTH_SHORT).show();
          return;
        }
        
        // doInBackground runs findPlace off the main thread. onPostExecute then applies and shows
        // the result on the main thread.
        new AsyncTask<Void, Void, Venue>() {
          @Override
          protected Venue doInBackground(Void... params) {
            return findPlace(params);
          }
          
          @Override
          protected void onPostExecute(Venue result) {
            showLoadedPlace(result);
          }
          
          protected Venue findPlace(Void... params) {
            return PlaceFinder.findPlaceById(alertActions.placeId);
          }

          protected void showLoadedPlace(Venue result) {
            super.onPostExecute(result);

            if (result != null) {
              applyPlace(result);
              showPlace(result);
            } else {
              Toast.makeText(iDidApplication.getInstance(),
                  R.string.errorNoSuchPlace, Toast.LENGTH_SHORT).show();
            }
          }
        }.execute();
        // Returns so the synchronous apply and show below never run with the null local result.
        // The async task finishes that work later.
        return;
      }
      
      applyPlace(place);
      showPlace(place);
    } else if (alertActions.address != null
        && !alertActions.address.isEmpty()) {
      // Address.
      Venue place = new Venue();
      // The new Venue gets only the address. applyPlace then overwrites the record's placeId and
      // placeName with this Venue's own id and name fields.
      place.address = alertActions.address;
      applyPlace(place);
      showPlace(place);
    } else if (alertActions.latitude != 0 || alertActions.longitude != 0) {
      // Place from latitude/longitude.
      Venue place = new Venue();
      // Rebuilds a location from the record's stored coordinates so showPlace can format them.
      place.location = alertActions.getLocation();
      applyPlace(place);
      showPlace(place);
    } else {
      // No place.
      Toast.makeText(iDidApplication.getInstance(),
          R.string.errorNoSuchPlace, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Copies a resolved place back into the record, preferring the user-given name over the place's
   * own name. Coordinates are overwritten only when the place has a location, so an address-only
   * place keeps the coordinates the record already held.
   */
  private void applyPlace(Venue place) {
    // Apply place.
    alertActions.placeId = place.id;
    alertActions.address = place.address;
    alertActions.placeName = place.userName != null
        && !place.userName.isEmpty() ? place.userName : place.name;
    if (place.location != null) {
      alertActions.latitude = place.location.getLatitude();
      alertActions.longitude = place.location.getLongitude();
    }
  }

  /**
   * The label row appears only when place.name is non-empty, even though userName is preferred for
   * the label text. The address is shown when present; otherwise coordinates are shown with up to
   * six decimals, for example 37.4219999 becoming "37.422".
   */
  private void showPlace(Venue place) {
    if (place.name != null && !place.name.isEmpty()) {
      // Show label, if any.
      selectPlaceButton.setText(place.userName != null
          && !place.userName.isEmpty() ? place.userName : place.name);
      selectPlaceButton.setVisibility(View.VISIBLE);
      selectPlaceButton.setEnabled(true);
    } else {
      selectPlaceButton.setVisibility(View.GONE);
    }

    // Show address or coordinates.
    if (place.address != null && !place.address.isEmpty()) {
      placeAddressView.setText(place.getAddress());
    } else if (place.location.getLatitude() != 0
        || place.location.getLongitude() != 0) {
      placeAddressView.setText(new DecimalFormat("#.######").format(
          place.location.getLatitude()).concat(",").concat(
          new DecimalFormat("#.######").format(place.location.getLongitude())));
    }

    // Show photo if any.
    IdidHelper.loadPlaceThumbnail(iDidApplication.getInstance(), placePhotoView, place, alertActions.id, R.drawable.ic_menu_home_32);
  }

  /**
   * When the record has no place, the signed-in user fills the place row. The picker is disabled
   * so it acts as a label, the imageGoogle view is hidden, and the email replaces the address. A
   * null lookup leaves the row as laid out.
   */
  private void showFriendAsPlace() {
    FriendInfo current = getCurrentUserInfo();
    if (current != null) {
      selectPlaceButton.setVisibility(View.VISIBLE);
      selectPlaceButton.setText(current.getDisplayName());
      selectPlaceButton.setEnabled(false);
      
      ImageView imageGoogle = (ImageView) findViewById(R.id.imageGoogle);
      imageGoogle.setVisibility(View.GONE);
      
      placeAddressView.setText(current.getEmail());
      if (current.getPhoto() != null
          && !current.getPhoto().isEmpty()) {
        if (current.getPhoto().startsWith("http")
            || current.getPhoto().startsWith("https")) {
          IdidHelper.loadImageFromUrl(placePhotoView, current.getPhoto());
        } else {
          placePhotoView.setImageURI(Uri.parse(current.getPhoto()));
        }
      }
    }
  }
  
  /**
   * Shows the signed-in user, found by the email SharingManager holds, in the friend row. A null
   * lookup leaves the row unchanged.
   */
  private void showCurrentUser() {
    FriendInfo current = FriendInfo.populateFromEmail(SharingManager.getInstance()
        .getEmail());
    if (current != null) {
      // Show current user.
      selectFriendButton.setText(current.getDisplayName());
      friendEmailView.setText(current.getEmail());
      if (current.getPhoto() != null
          && !current.getPhoto().isEmpty()) {
        if (current.getPhoto().startsWith("http")
            || current.getPhoto().startsWith("https")) {
          IdidHelper.loadImageFromUrl(friendPhotoView, current.getPhoto());
        } else {
          friendPhotoView.setImageURI(Uri.parse(current.getPhoto()));
        }
      }
    }
  }
  
  private FriendInfo getCurrentUserInfo() {
    return FriendInfo.populateFromEmail(SharingManager.getInstance().getEmail());
  }
  
  /**
   * Each row's setup wires its picker and delete button and sets the row's initial text from the
   * loaded actions.
   */
  private void setupButtons() {
    setupAutoButtons();
    setupCallButtons();
    setupTextButtons();
    setupEmailButtons();
    setupNotesButtons();
    setupSettingsButton();
  }

  private void setupAutoButtons() {
    // Auto buttons
    final Button buttonAuto = (Button) findViewById(R.id.buttonAuto);
    buttonAuto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A call excludes data actions. Automations can't be opened while a call number is set,
        // and the call button checks the reverse.
        if (alertActions.actions.callNumber != null && !alertActions.actions.callNumber.isEmpty()) {
          Toast.makeText(AlertActionsActivity.this,
              R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
          return;
        }

        Intent intent = new Intent(AlertActionsActivity.this,
            ListAutomationsActivity.class);

        // Put existing automations.
        if (alertActions.actions.automations.automations != null
            && !alertActions.actions.automations.automations.isEmpty()) {
          // Existing automations go out as JSON so the list screen can edit them. The result
          // returns under request code 5800 as keyAutomations.
          intent.putExtra("keyAutomations", alertActions.actions.automations.toJson());
        }

        startActivityForResult(intent, 5800);
      }
    });
    final TextView textAuto = (TextView) findViewById(R.id.textAuto);
    final Button buttonDeleteAuto = (Button) findViewById(R.id.buttonDeleteAuto);
    buttonDeleteAuto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears only the inner list, so actions.automations itself stays non-null and the nested
        // null checks elsewhere keep working.
        alertActions.actions.automations.automations = null;
        textAuto.setText(getString(R.string.textNoAutomationsSet));
        buttonDeleteAuto.setVisibility(View.GONE);
      }
    });
  }

  private void setupCallButtons() {
    final Button buttonCall = (Button) findViewById(R.id.buttonCall);
    buttonCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A call can't be added while emails or automations are set. The email and automation
        // buttons refuse when a call is set, so call and these actions are mutually exclusive;
        // text and notes have no such rule.
        if ((alertActions.actions.emails != null && !alertActions.actions.emails
            .isEmpty())
            || (alertActions.actions.automations.automations != null && !alertActions.actions.automations.automations
                .isEmpty())) {
          Toast.makeText(AlertActionsActivity.this,
              R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT)
              .show();
          return;
        }

        // Request code 1400 leads to applyCallContact in onActivityResult. Text uses 1500 and
        // email uses 1600.
        IdidHelper.pickContact(
            AlertActionsActivity.this, 1400);
      }
    });
    final TextView textCall = (TextView) findViewById(R.id.textCall);
    final Button buttonDeleteCall = (Button) findViewById(R.id.buttonDeleteCall);
    // Initial row state for an existing call. onResume repeats this through updateActionViews.
    if (alertActions.actions.callNumber != null && !alertActions.actions.callNumber.isEmpty()) {
      FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
          alertActions.actions.callNumber);
      if (info != null) {
        textCall.setText(describeCall(alertActions.actions, info));
        buttonDeleteCall.setVisibility(View.VISIBLE);
      }
    }
    buttonDeleteCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alertActions.actions.callNumber = null;
        textCall.setText(getString(R.string.textNoCallSet));
        buttonDeleteCall.setVisibility(View.GONE);
      }
    });
  }

  private void setupTextButtons() {
    final Button buttonText = (Button) findViewById(R.id.buttonText);
    buttonText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        IdidHelper.pickContact(
            AlertActionsActivity.this, 1500);
      }
    });
    final TextView textText = (TextView) findViewById(R.id.textText);
    final Button buttonDeleteText = (Button) findViewById(R.id.buttonDeleteText);
    if (alertActions.actions.textNumber != null && !alertActions.actions.textNumber.isEmpty()) {
      FriendInfo info = FriendInfo.populateFromPhoneNumber(this,
          alertActions.actions.textNumber);
      if (info != null) {
        textText.setText(describeText(alertActions.actions, info));
        buttonDeleteText.setVisibility(View.VISIBLE);
      }
    }
    buttonDeleteText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Removing the text action clears both the number and the message, so a later text contact
        // starts without the old message.
        alertActions.actions.textNumber = null;
        alertActions.actions.text = null;
        textText.setText(getString(R.string.textNoTextSet));
        buttonDeleteText.setVisibility(View.GONE);
      }
    });
  }

  private void setupEmailButtons() {
    final Button buttonEmail = (Button) findViewById(R.id.buttonEmail);
    buttonEmail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (alertActions.actions.callNumber != null && !alertActions.actions.callNumber.isEmpty()) {
          Toast.makeText(AlertActionsActivity.this,
              R.string.textDataAndCallTogetherNotAllowed, Toast.LENGTH_SHORT).show();
          return;
        }

        IdidHelper.pickContact(
            AlertActionsActivity.this, 1600);
      }
    });
    final TextView textEmail = (TextView) findViewById(R.id.textEmail);
    final Button buttonDeleteEmail = (Button) findViewById(R.id.buttonDeleteEmail);
    if (alertActions.actions.emails != null && !alertActions.actions.emails.isEmpty()) {
      FriendInfo info = FriendInfo.populateFromEmails(alertActions.actions.emails);
      if (info != null) {
        textEmail.setText(describeEmail(alertActions.actions, info));
        buttonDeleteEmail.setVisibility(View.VISIBLE);
      }
    }
    buttonDeleteEmail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears both the address list and the message text, as the text row does.
        alertActions.actions.emails = null;
        alertActions.actions.emailText = null;
        textEmail.setText(getString(R.string.textNoEmailSet));
        buttonDeleteEmail.setVisibility(View.GONE);
      }
    });
  }

  private void setupNotesButtons() {
    // The note dialog's header shows the signed-in user. If lookup fails, a blank FriendInfo named
    // with textSelf stands in, so buildMessageView always gets a non-null contact.
    FriendInfo from = getCurrentUserInfo();
    if (from == null) {
      from = new FriendInfo();
      from.setDisplayName(getString(R.string.textSelf));
    }
    final FriendInfo selfInfo = from;
    final Button buttonNotes = (Button) findViewById(R.id.buttonNotes);
    buttonNotes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Dialog dialog = new Dialog(AlertActionsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(
            android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.5F);
        dialog.setContentView(buildMessageView(selfInfo));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The note is read only here, and cancelling by back or outside touch also dismisses. Any
        // dismissal therefore stores the typed text, even an empty string, and shows the row and
        // its delete button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            EditText editText = (EditText) ((Dialog) dialog)
                .findViewById(R.id.editTextMessage);
            alertActions.actions.notes = editText.getText().toString();
            TextView textNotes = (TextView) findViewById(R.id.textNotes);
            textNotes
                .setText(describeNote(alertActions.actions));
            textNotes.setVisibility(View.VISIBLE);

            Button buttonDeleteNotes = (Button) findViewById(R.id.buttonDeleteNotes);
            buttonDeleteNotes.setVisibility(View.VISIBLE);
          }
        });
        dialog.show();
      }
    });

    final TextView textNotes = (TextView) findViewById(R.id.textNotes);
    final Button buttonDeleteNotes = (Button) findViewById(R.id.buttonDeleteNotes);
    if (alertActions.actions.notes == null
        || alertActions.actions.notes.isEmpty()) {
      textNotes.setText(getString(R.string.textNoNotesSet));
      buttonDeleteNotes.setVisibility(View.GONE);
    } else {
      textNotes.setText(describeNote(alertActions.actions));
      buttonDeleteNotes.setVisibility(View.VISIBLE);
    }
    buttonDeleteNotes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alertActions.actions.notes = null;
        textNotes.setText(getString(R.string.textNoNotesSet));
        buttonDeleteNotes.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Sends the current settings as JSON plus an intro string. The edited settings return under
   * request code 5900 as keySettings.
   */
  private void setupSettingsButton() {
    final Button buttonSettings = (Button) findViewById(R.id.buttonSettings);
    buttonSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(AlertActionsActivity.this,
            SettingsActivity.class);
        intent.putExtra("keySettings",
            alertActions.actions.settings.toJson());
        intent.putExtra("keySettingsIntro",
            getString(R.string.textAlertActionsSettings));
        startActivityForResult(intent, 5900);
      }
    });
  }

  
  /**
   * Accepts only contacts with a non-empty display name; others are ignored silently. The mobile
   * number is preferred, and the general phone number is used when the contact has no mobile
   * number.
   */
  private void applyCallContact(FriendInfo info) {
    if (info != null && info.getDisplayName() != null
        && !info.getDisplayName().isEmpty()) {
      alertActions.actions.callNumber = info.getMobileNumber() != null
          && !info.getMobileNumber().isEmpty() ? info.getMobileNumber() : info
          .getPhoneNumber();

      TextView textCall = (TextView) findViewById(R.id.textCall);
      textCall.setText(describeCall(alertActions.actions,
          info));
      textCall.setVisibility(View.VISIBLE);

      Button buttonDeleteCall = (Button) findViewById(R.id.buttonDeleteCall);
      buttonDeleteCall.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Needs a display name and a mobile number. The number is stored at once, while the message is
   * filled in when the dialog closes. onActivityResult calls this only with non-null info, and the
   * error toast substitutes the name, or "", for "%s".
   */
  public void applyTextContact(FriendInfo info) {
    if (info != null && info.getDisplayName() != null
        && !info.getDisplayName().isEmpty() && info.getMobileNumber() != null
        && !info.getMobileNumber().isEmpty()) {
      // Set number.
      alertActions.actions.textNumber = info.getMobileNumber();

      // Request message with entered contact.
      final FriendInfo finalInfo = info;
      final Dialog dialog = new Dialog(AlertActionsActivity.this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawableResource(
          android.R.color.transparent);
      dialog.getWindow().setDimAmount(0.5F);
      dialog.setContentView(buildMessageView(finalInfo));
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          EditText editText = (EditText) ((Dialog) dialog)
              .findViewById(R.id.editTextMessage);
          // Stored on any dismissal, including cancel, so closing the dialog without typing stores
          // an empty message.
          alertActions.actions.text = editText.getText().toString();

          TextView textText = (TextView) findViewById(R.id.textText);
          textText.setText(describeText(alertActions.actions,
              finalInfo));
          textText.setVisibility(View.VISIBLE);

          Button buttonDeleteText = (Button) findViewById(R.id.buttonDeleteText);
          buttonDeleteText.setVisibility(View.VISIBLE);
        }
      });
      dialog.show();
    } else {
      Toast.makeText(
          this,
          iDidApplication
              .getInstance()
              .getString(R.string.errorNoMobileNumber)
              .replace("%s",
                  info.getDisplayName() != null ? info.getDisplayName() : ""),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Needs a display name and at least one email, and stores the contact's full email list. The
   * message is captured when the dialog closes, as for text.
   */
  public void applyEmailContact(FriendInfo info) {
    if (info != null && info.getDisplayName() != null
        && !info.getDisplayName().isEmpty() && info.getEmails() != null
        && !info.getEmails().isEmpty()) {
      // Set email.
      alertActions.actions.emails = info.getEmails();

      // Request message with entered contact.
      final FriendInfo finalInfo = info;
      final Dialog dialog = new Dialog(AlertActionsActivity.this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.getWindow().setBackgroundDrawableResource(
          android.R.color.transparent);
      dialog.getWindow().setDimAmount(0.5F);
      dialog.setContentView(buildMessageView(finalInfo));
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          EditText editText = (EditText) ((Dialog) dialog)
              .findViewById(R.id.editTextMessage);
          alertActions.actions.emailText = editText.getText().toString();

          TextView textEmail = (TextView) findViewById(R.id.textEmail);
          textEmail.setText(describeEmail(alertActions.actions,
              finalInfo));
          textEmail.setVisibility(View.VISIBLE);

          Button buttonDeleteEmail = (Button) findViewById(R.id.buttonDeleteEmail);
          buttonDeleteEmail.setVisibility(View.VISIBLE);
        }
      });
      // Don't be so narrow.
      android.view.WindowManager.LayoutParams lp = dialog.getWindow()
          .getAttributes();
      // Widens the dialog window to the parent's width before it is shown.
      lp.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
      dialog.getWindow().setAttributes(lp);
      dialog.show();
    } else {
      Toast.makeText(this,
          R.string.errorNoEmailsForContact,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Builds "<call label> <name> <at label> <formatted number>" from the number stored in actions,
   * not from the contact passed in.
   */
  private String describeCall(Actions actions, FriendInfo info) {
    return getString(R.string.actionCall) + " " + info.getDisplayName() + " " + getString(R.string.textAt) + " "
        + IdidHelper.formatPhoneNumber(actions.callNumber);
  }

  /**
   * Same shape as the call summary, plus the message in quotes. String concatenation renders a
   * null message as null inside the quotes.
   */
  private String describeText(Actions actions, FriendInfo info) {
    return getString(R.string.actionText) + " " + info.getDisplayName() + " " + getString(R.string.textAt) + " "
        + IdidHelper.formatPhoneNumber(actions.textNumber)
        + " " + getString(R.string.textWith) + " \"" + actions.text + "\"";
  }

  private String describeNote(Actions actions) {
    return getString(R.string.textRemindMeWithNote) + " \"" + actions.notes + "\"";
  }

  /**
   * Shows a fixed label whatever the number of automations.
   */
  private String getAutomationsSummary() {
    return "" + getString(R.string.textAutomationsSet);
  }

  private String describeEmail(Actions actions, FriendInfo info) {
    return getString(R.string.actionEmail) + " " + info.getDisplayName() + " " + getString(R.string.textAt) + " "
        + IdidHelper.joinCommaList(actions.emails, true)
        + " " + getString(R.string.textWith) + " \""
        + actions.emailText + "\"";
  }

  /**
   * Inflates against the content root only for layout parameters, without attaching, so the caller
   * can make it the dialog's content. The address line is the mobile number, then "; " and the
   * emails, so a contact with only emails gets a line starting with "; ".
   */
  private View buildMessageView(FriendInfo info) {
    ViewGroup messageView = (ViewGroup) getLayoutInflater().inflate(
        R.layout.message,
        (ViewGroup) findViewById(android.R.id.content),
        false);
    ImageView imagePhoto = (ImageView) messageView
        .findViewById(R.id.imagePhotoThumb);
    if (info.getPhoto() != null
        && !info.getPhoto().isEmpty()) {
      if (info.getPhoto().startsWith("http")
          || info.getPhoto().startsWith("https")) {
        IdidHelper.loadImageFromUrl(imagePhoto, info.getPhoto());
      } else {
        imagePhoto.setImageURI(Uri.parse(info.getPhoto()));
      }
    } else {
      imagePhoto.setImageResource(android.R.drawable.picture_frame);
    }
    TextView textFriendName = (TextView) messageView
        .findViewById(R.id.textFriendName);
    textFriendName.setText(info.getDisplayName());

    TextView textFriendAddress = (TextView) messageView
        .findViewById(R.id.textFriendAddress);
    StringBuilder builder = new StringBuilder();
    if (info.getMobileNumber() != null
        && !info.getMobileNumber().isEmpty()) {
      builder.append(info.getMobileNumber());
    }
    if (info.getEmails() != null && !info.getEmails().isEmpty()) {
      builder.append("; ");
      builder.append(IdidHelper.joinCommaList(info.getEmails(), true));
    }
    textFriendAddress.setText(builder.toString());
    return messageView;
  }
  
  /**
   * Leaving by back never calls saveAlertActions, so only Done stores the edits through the
   * manager.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    
    Toast.makeText(this, R.string.textActionsNotSaved, Toast.LENGTH_SHORT).show();
    
    // Let the parent activity know nothing was saved.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled pickers and child screens fall through here and leave the record unchanged.
    if (resultCode == RESULT_OK) {
      if (requestCode == 1100) {
        // Only the first selected email becomes the friend. The invite check below looks at the
        // whole selection.
        List<String> selected = data.getStringArrayListExtra("keySelectedEmails");
        if (selected != null && !selected.isEmpty()) {
          FriendInfo info = FriendInfo.populateFromEmail(selected.get(0));
          if (info != null) {
            // Show friend.
            alertActions.query = info.getEmail();
            showFriend(info);
            
            // Offers an invite only when none of the selected emails belongs to a known friend,
            // and only if InviteDialogs returns a dialog.
            if (!FriendLookup.getInstance().containsAnyFriend(selected)) {
              // Show dialog for new friends.
              Dialog dialog = InviteDialogs.createDialog(this, info);
              if (dialog != null) {
                dialog.show();
              }
            }
          } else {
            Toast.makeText(iDidApplication.getInstance(), R.string.errorNoEmailsForContact,
                Toast.LENGTH_SHORT).show();
          }
        }
      } else if (requestCode == 5900) {
        try {
          // Parse failures are printed and swallowed, so the record keeps its previous settings.
          String settingsJson = data.getStringExtra("keySettings");
          if (settingsJson != null && !settingsJson.isEmpty()) {
            Settings settings = Settings.fromJson(settingsJson);
            alertActions.actions.settings = settings;
            
            TextView textSettingsArrive = (TextView) findViewById(R.id.textSettings);
            textSettingsArrive.setText(alertActions.actions.settings.getSummary());
            textSettingsArrive.setVisibility(View.VISIBLE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (requestCode == 5800) {
        try {
          String automationsJson = data.getStringExtra("keyAutomations");
          if (automationsJson != null && !automationsJson.isEmpty()) {
            // Replaces the whole Automations object with the parsed one rather than merging into
            // the old one.
            Automations automations = Automations.fromJson(automationsJson);
            alertActions.actions.automations = automations;
            
            TextView textAuto = (TextView) findViewById(R.id.textAuto);
            textAuto.setText(getAutomationsSummary());
            textAuto.setVisibility(View.VISIBLE);
            
            Button buttonDeleteAuto = (Button) findViewById(R.id.buttonDeleteAuto);
            buttonDeleteAuto.setVisibility(View.VISIBLE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (requestCode == 2600) {
        // Selected place.
        alertActions.placeId = data.getStringExtra("keyPlaceId");
          
        // Show place.
        loadPlace();
      } else {
        // Picked contact.
        FriendInfo info = FriendInfo.populateFromUri(this, data.getData());
        if (info != null) {
          if (requestCode == 1400) {
            applyCallContact(info);
          } else if (requestCode == 1500) {
            applyTextContact(info);
          } else if (requestCode == 1600) {
            applyEmailContact(info);
          }
        } else {
          Toast.makeText(this, R.string.errorProcesingContact, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }
  
  /**
   * Opens a cancelable, dimmed dialog holding the mile grid. Back or an outside touch closes it
   * and leaves the distance label unchanged.
   */
  private void showDistancePicker(Button button) {
    final Dialog dialog = new Dialog(AlertActionsActivity.this) {
      @Override
      public void onBackPressed() {
        super.onBackPressed();
        
        cancel();
      }
    };
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawableResource(
        android.R.color.transparent);
    dialog.getWindow().setDimAmount(0.5F);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(buildDistanceGrid(dialog, button));
    dialog.show();
  }
  
  /**
   * Builds one inflated button per mile value. A tap copies its label onto the distance button and
   * dismisses the dialog; the value is converted and stored only when Done is tapped.
   */
  private View buildDistanceGrid(
      final Dialog dialog, final Button button) {
    ViewGroup grid = (ViewGroup) getLayoutInflater().inflate(
        R.layout.grid_layout,
        (ViewGroup) findViewById(android.R.id.content),
        false);

    // Every label must parse with Integer.valueOf, as the Done handler requires. "0" means use the
    // place's radius, or 300 meters.
    String[] labels = new String[] {
        "0",
        "1",
        "2",
        "5",
        "10",
        "15",
        "20",
        "50",
        "100",
    };
    
    for (String label : labels) {
      ViewGroup buttonBarButton = (ViewGroup) getLayoutInflater().inflate(
          R.layout.button_bar_button,
          (ViewGroup) findViewById(android.R.id.content),
          false);
      final Button showButton = (Button) buttonBarButton.findViewById(R.id.button);
      showButton.setText(label);
      showButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          button.setText(((Button) v).getText());
          dialog.dismiss();
        }
      });
      grid.addView(buttonBarButton);
    }
    return grid;
  }
}
