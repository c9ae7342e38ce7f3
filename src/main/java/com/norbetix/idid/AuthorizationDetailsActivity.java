/*
 * Shows one authorization, found by the id in the starting intent, and lets the user edit it
 * before writing it back. onCreate fetches the record from the Authorizations singleton. bindViews
 * then fills each widget from the record's fields and attaches listeners that change the shared
 * authorization object in place and refresh the secured/open label. Only the control block that
 * matches the device type is shown and filled. save() is reached from the done button, the save
 * menu item and back; it stores the record, returns its deviceId with RESULT_OK and finishes. A
 * place picked on another screen arrives through onActivityResult, which re-binds the place views
 * and the two switches that depend on a place.
 */
package com.norbetix.idid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import unnamed.IdidHelper;
import unnamed.Authorization;
import unnamed.Authorizations;
import unnamed.Venue;
import unnamed.PlaceDatabase;

public class AuthorizationDetailsActivity extends Activity {
	private static final String TAG = AuthorizationDetailsActivity.class.getSimpleName();
	
	/**
	 * Kept as a field because every switch listener calls updateSecureState, which rewrites this
	 * label; it is assigned in bindViews before any switch is bound.
	 */
	private TextView secureStateText = null;
	/**
	 * Looked up in bindViews just before bindRecentPlaceSwitch, which reads this field instead of
	 * taking the switch as a parameter.
	 */
	private Switch recentPlaceSwitch = null;
	
	/**
	 * The record being edited. Every listener changes its fields directly, but nothing is stored
	 * until save() runs. It stays null when onCreate returns early, and in that case no view is
	 * bound.
	 */
	private Authorization authorization = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	// SOFT_INPUT_STATE_ALWAYS_HIDDEN hides the soft keyboard when the window gains focus, so
    	// it doesn't open for the phrase field on its own.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	setContentView(R.layout.detailed_authorizations_row);
		
		// A missing or empty id ends the screen the same way as an id with no stored
		// authorization: a short toast, RESULT_CANCELED, then finish.
		String authorizationId = getIntent().getStringExtra("keyAuthorizationId");
		if (authorizationId == null || authorizationId.isEmpty()) {
			Toast.makeText(AuthorizationDetailsActivity.this, R.string.errorNoSuchAuthorization, Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
			// The return skips all binding below, which would otherwise dereference the absent
			// record.
			return;
		} else {
			// The lookup goes through the shared Authorizations instance, so the object edited
			// here is the one getById hands out, not a private copy made by this screen.
			authorization = Authorizations.getInstance().getById(authorizationId);
			if (authorization == null) {
				Toast.makeText(AuthorizationDetailsActivity.this, R.string.errorNoSuchAuthorization, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
		}
		
        // The window title comes from deviceName, the same text bindName puts into the row.
        setTitle(authorization.deviceName);
        
        // Must run after setContentView, because every view lookup depends on the layout, and
        // after authorization is set, because every binder reads it.
        bindViews();
        
        // The done button goes through the same save() path as the save menu item and back.
        Button doneButton = (Button)findViewById(R.id.buttonDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates the authorizations menu, whose item_save entry is handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.authorizations, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Only item_save is handled here. Any other item falls through to the framework's
    	// handling, and its return value is passed on.
    	boolean wasHandled = false;
		switch (item.getItemId()) {
			case R.id.item_save:
				save();
				wasHandled = true;
				break;
	    }
		
		if (!wasHandled) {
			wasHandled = super.onOptionsItemSelected(item);
		}
		
		return wasHandled;
	}
	
	@Override
	public void onBackPressed() {
		// Back also saves, so edits made here are kept and the caller gets RESULT_OK, just as with
		// the done button. save() comes first, since the result is sent when the screen finishes.
		save();
		super.onBackPressed();
	}
	
	/**
	 * The typed phrase replaces the stored one only when the field is non-empty, so clearing the
	 * field keeps the old phrase instead of erasing it. The check uses the raw text while the
	 * stored value is trimmed, so a field holding only spaces stores an empty string.
	 */
	private void save() {
		EditText editAuthPhrase = (EditText)findViewById(R.id.editTextAuthPhrase);
		if (!editAuthPhrase.getText().toString().isEmpty()) {
			authorization.authPhrase = editAuthPhrase.getText().toString().trim();
		}
		
		// The long toast appears when a phrase is present and recentPlace is on. It only informs
		// and does not stop the save.
		if (!editAuthPhrase.getText().toString().isEmpty() && authorization.recentPlace) {
			Toast.makeText(AuthorizationDetailsActivity.this, R.string.textAuthPhraseUsed, Toast.LENGTH_LONG).show();
		}
		
		// All edits made through the listeners, including placeId from onActivityResult, are
		// stored by this single call.
		Authorizations.getInstance().save(authorization);
		
		Intent resultIntent = new Intent();
		// The result carries the device's deviceId under the same extra key that was used to open
		// this screen.
		resultIntent.putExtra("keyAuthorizationId", authorization.deviceId);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Binds the widgets in a fixed order. The secure label is looked up before the switches so
	 * their listeners have a target. The place button is bound before the two place-dependent
	 * switches.
	 */
	private void bindViews() {
		ImageView imagePhoto = (ImageView)findViewById(R.id.imagePhotoThumb);
		bindMakerIcon(imagePhoto);
		
		TextView textName = (TextView)findViewById(R.id.textDeviceName);
		bindName(textName);
		
		TextView textStructure = (TextView)findViewById(R.id.textStructureName);
		bindStructureName(textStructure);
		
		secureStateText = (TextView)findViewById(R.id.textSecureState);
		// Sets the initial Secured/Open text from the record as loaded.
		updateSecureState();
		
		Switch secureSwitch = (Switch)findViewById(R.id.switchSecure);
		bindSecureSwitch(secureSwitch);
		
		bindPlaceButton();
		
		Switch whereIAmSwitch = (Switch)findViewById(R.id.switchWhereIAm);
		bindWhereIAmSwitch(whereIAmSwitch);
		
		Switch whereTheyAreSwitch = (Switch)findViewById(R.id.switchWhereTheyAre);
		bindWhereTheyAreSwitch(whereTheyAreSwitch);
		
		EditText editAuthPhrase = (EditText)findViewById(R.id.editTextAuthPhrase);
		bindAuthPhrase(editAuthPhrase);
		
		recentPlaceSwitch = (Switch)findViewById(R.id.switchRecentPlace);
		bindRecentPlaceSwitch();
		
		Switch allowAlexaSwitch = (Switch)findViewById(R.id.switchAllowAlexa);
		bindAllowAlexaSwitch(allowAlexaSwitch);
		
		// The four control blocks share one area. Switches and outlets share the on/off block, so
		// exactly one block is shown for the four known types. Any other deviceType leaves all
		// four blocks at their layout visibility and unfilled.
		ViewGroup switchLayout = (ViewGroup)findViewById(R.id.layoutSwitch);
		ViewGroup thermostatLayout = (ViewGroup)findViewById(R.id.layoutThermostat);
		ViewGroup doorLayout = (ViewGroup)findViewById(R.id.layoutDoor);
		ViewGroup lockLayout = (ViewGroup)findViewById(R.id.layoutLock);
		// equals is called on deviceType, so a record reaching this point needs a non-null type.
		if (authorization.deviceType.equals("type_switch") || authorization.deviceType.equals("type_outlet")) {
			thermostatLayout.setVisibility(View.GONE);
			doorLayout.setVisibility(View.GONE);
			lockLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.VISIBLE);
			populateSwitchControls(switchLayout);
		} else if (authorization.deviceType.equals("type_thermostat")) {
			switchLayout.setVisibility(View.GONE);
			doorLayout.setVisibility(View.GONE);
			lockLayout.setVisibility(View.GONE);
			thermostatLayout.setVisibility(View.VISIBLE);
			populateThermostatModes(thermostatLayout);
		} else if (authorization.deviceType.equals("type_door")) {
			thermostatLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.GONE);
			lockLayout.setVisibility(View.GONE);
			doorLayout.setVisibility(View.VISIBLE);
			populateDoorControls(doorLayout);
		} else if (authorization.deviceType.equals("type_lock")) {
			thermostatLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.GONE);
			doorLayout.setVisibility(View.GONE);
			lockLayout.setVisibility(View.VISIBLE);
			populateLockControls(lockLayout);
		}
		
		TextView textBrand = (TextView)findViewById(R.id.textBrand);
		// The brand label is filled last, after the type-specific controls.
		bindMakerLabel(textBrand);
	}

	private void bindName(TextView textName) {
		textName.setText(authorization.deviceName);
	}
	
	/**
	 * Picks a drawable by maker code. An unrecognized code keeps the generic home-automation icon.
	 * equals is called on maker, so the record needs a non-null maker.
	 */
	private void bindMakerIcon(ImageView imagePhoto) {
		int resourceId = R.drawable.home_automation_32;
		if (authorization.maker.equals("maker_insteon")) {
			resourceId = R.drawable.insteon_for_hub_rounded_32;
		} else if (authorization.maker.equals("maker_nest")) {
			resourceId = R.drawable.nest_blue_cut_transparent_32;
		} else if (authorization.maker.equals("maker_wemo")) {
			resourceId = R.drawable.wemo_32;
		} else if (authorization.maker.equals("maker_wink")) {
			resourceId = R.drawable.wink_32;
		}
		
		imagePhoto.setBackgroundResource(resourceId);
	}

	/**
	 * Uses the same four maker codes as bindMakerIcon, but chooses label text. An unrecognized
	 * code falls back to the titleAuthorizations string.
	 */
	private void bindMakerLabel(TextView textBrand) {
		int resourceId = R.string.titleAuthorizations;
		if (authorization.maker.equals("maker_insteon")) {
			resourceId = R.string.textWorksWithInsteon;
		} else if (authorization.maker.equals("maker_nest")) {
			resourceId = R.string.textWorksWithNest;
		} else if (authorization.maker.equals("maker_wemo")) {
			resourceId = R.string.textWorksWithWeMo;
		} else if (authorization.maker.equals("maker_wink")) {
			resourceId = R.string.textWorksWithWink;
		}
		
		textBrand.setText(getString(resourceId));
	}

	/**
	 * Reads Authorizations.isActive on the in-memory record, so the label reflects unsaved edits.
	 * Each switch listener calls it right after changing a field.
	 */
	private void updateSecureState() {
		if (Authorizations.isActive(authorization)) {
			secureStateText.setText(getString(R.string.textSecured));
		} else {
			secureStateText.setText(getString(R.string.textOpen));
		}
	}
	
	/**
	 * Shows the place's label shortened by truncateWithEllipsis with a limit of 8. The view is
	 * hidden when placeId is null or empty, or when PlaceDatabase has no place for that key.
	 */
	private void bindStructureName(TextView textStructure) {
		if (authorization.placeId != null && !authorization.placeId.isEmpty()) {
			Venue place = PlaceDatabase.getInstance().getPlaceByKey(authorization.placeId);
			if (place != null) {
				textStructure.setVisibility(View.VISIBLE);
				textStructure.setText(IdidHelper.truncateWithEllipsis(place.getLabel(), 8));
			} else {
				textStructure.setVisibility(View.GONE);
			}
		} else {
			textStructure.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The place views are filled only when the stored placeId resolves to a place; otherwise the
	 * button keeps its layout text. The click listener is attached either way, so a place can also
	 * be chosen for a record that has none.
	 */
	private void bindPlaceButton() {
		Button buttonSelectPlace = (Button)findViewById(R.id.buttonSelectPlace);
		if (authorization.placeId != null && !authorization.placeId.isEmpty()) {
			Venue place = PlaceDatabase.getInstance().getPlaceByKey(authorization.placeId);
			if (place != null) {
				bindPlace(place);
			}
		}
		
		buttonSelectPlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is opened with this activity and the record's deviceId. The chosen
				// place comes back through onActivityResult.
				IdidHelper.openSelectPlace(AuthorizationDetailsActivity.this, authorization.deviceId);
			}
		});
	}
	
	/**
	 * Prefills only a non-empty stored phrase. When the field loses focus with non-blank text, the
	 * listener refreshes the secure label but does not copy the text into the record; only save()
	 * does that.
	 */
	private void bindAuthPhrase(EditText editAuthPhrase) {
		if (authorization.authPhrase != null && !authorization.authPhrase.isEmpty()) {
			editAuthPhrase.setText(authorization.authPhrase);
		}
		editAuthPhrase.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					EditText editAuthPhrase = (EditText)v;
					if (!editAuthPhrase.getText().toString().trim().isEmpty()) {
						updateSecureState();
					}
				}
			}
		});
	}

	/**
	 * setChecked runs before the listener is attached, so setting the initial state neither writes
	 * back into the record nor refreshes the label. The other switch binders follow the same
	 * order.
	 */
	private void bindRecentPlaceSwitch() {
		if (authorization.recentPlace) {
			recentPlaceSwitch.setChecked(true);
		} else {
			recentPlaceSwitch.setChecked(false);
		}
		
		recentPlaceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				authorization.recentPlace = isChecked;
				updateSecureState();
			}
		});
	}
	
	/**
	 * Mirrors the allowAlexa flag in both directions. As with the other switches, the listener
	 * edits the record at once, but the change is stored only by save().
	 */
	private void bindAllowAlexaSwitch(Switch allowAlexaSwitch) {
		if (authorization.allowAlexa) {
			allowAlexaSwitch.setChecked(true);
		} else {
			allowAlexaSwitch.setChecked(false);
		}
		
		allowAlexaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				authorization.allowAlexa = isChecked;
				updateSecureState();
			}
		});
	}
	
	/**
	 * Enabled only while the record has a non-empty placeId. bindPlace calls it again after a
	 * place is chosen, which enables the switch and attaches the listener. On that second call, a
	 * listener from an earlier enabled binding may still be attached and will receive the
	 * setChecked. The disabled branch leaves the checked state and any earlier listener as they
	 * were.
	 */
	private void bindWhereTheyAreSwitch(Switch whereTheyAreSwitch) {
		if (authorization.placeId != null && !authorization.placeId.isEmpty()) {
			whereTheyAreSwitch.setEnabled(true);
			
			if (authorization.whereTheyAre) {
				whereTheyAreSwitch.setChecked(true);
			} else {
				whereTheyAreSwitch.setChecked(false);
			}
			
			whereTheyAreSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					authorization.whereTheyAre = isChecked;
					updateSecureState();
				}
			});
		} else {
			whereTheyAreSwitch.setEnabled(false);
		}
	}

	/**
	 * Unlike the place switches, this one is always enabled. Toggling it sets secured and
	 * refreshes the label through Authorizations.isActive.
	 */
	private void bindSecureSwitch(Switch secureSwitch) {
		if (authorization.secured) {
			secureSwitch.setChecked(true);
		} else {
			secureSwitch.setChecked(false);
		}
		
		secureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				authorization.secured = isChecked;
				updateSecureState();
			}
		});
	}
	
	/**
	 * Follows the same rules as bindWhereTheyAreSwitch: enabled only with a placeId, and bound
	 * again from bindPlace once a place is picked.
	 */
	private void bindWhereIAmSwitch(Switch whereIAmSwitch) {
		if (authorization.placeId != null && !authorization.placeId.isEmpty()) {
			whereIAmSwitch.setEnabled(true);
			
			if (authorization.whereIAm) {
				whereIAmSwitch.setChecked(true);
			} else {
				whereIAmSwitch.setChecked(false);
			}
			
			whereIAmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					authorization.whereIAm = isChecked;
					updateSecureState();
				}
			});
		} else {
			whereIAmSwitch.setEnabled(false);
		}
	}

	/**
	 * Builds the three-way row: on, off, and an as-is button relabelled with actionBoth. The
	 * nullable on field maps in both directions: TRUE to on, FALSE to off, and null to as-is.
	 */
	private void populateSwitchControls(ViewGroup switchLayout) {
		// Clearing first keeps repeated calls from stacking rows inside the block.
		switchLayout.removeAllViews();
		
		// Inflating against the content view gives the row layout params, but with attachToRoot
		// false; the row is added to switchLayout only at the end.
		ViewGroup controlRow = (ViewGroup)getLayoutInflater().inflate(R.layout.three_way, (ViewGroup)findViewById(android.R.id.content), false);
		TextView labelView = (TextView)controlRow.findViewById(R.id.textThreeWay);
		labelView.setText(getString(R.string.labelApplyTo));
		RadioGroup radioGroup = (RadioGroup)controlRow.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton)controlRow.findViewById(R.id.radioOn);
		final RadioButton radioOff = (RadioButton)controlRow.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton)controlRow.findViewById(R.id.radioAsIs);
		radioAsIs.setText(getString(R.string.actionBoth));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// Every change first resets all three buttons to gray, then darkens only the
            	// checked one. The left, middle and right shapes follow the buttons' order in the
            	// row.
            	radioOn.setBackgroundResource(R.drawable.gray_box_left_rounded);
        		radioOff.setBackgroundResource(R.drawable.gray_box_not_rounded);
        		radioAsIs.setBackgroundResource(R.drawable.gray_box_right_rounded);
            	
            	if (checkedId == R.id.radioOn) {
                	radioOn.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
            		
            		authorization.on = Boolean.TRUE;
            	} else if (checkedId == R.id.radioOff) {
            		radioOff.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
            		
            		authorization.on = Boolean.FALSE;
            	} else if (checkedId == R.id.radioAsIs) {
            		radioAsIs.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
            		
            		authorization.on = null;
            	}
            }
        });
        
        // The listener is attached before this check, so the initial selection also darkens its
        // button. It also writes the same value back into on.
        if (authorization.on != null) {
        	if (authorization.on.booleanValue()) {
        		radioOn.setChecked(true);
        	} else {
        		radioOff.setChecked(true);
        	}
        } else {
        	radioAsIs.setChecked(true);
        }
		
		switchLayout.addView(controlRow);
	}

	/**
	 * Follows the same pattern as the switch row, with five choices. The mode strings are heat,
	 * cool, heat-cool (set by the Auto button) and off. A null setMode is the as-is button,
	 * labelled actionAll.
	 */
	private void populateThermostatModes(ViewGroup thermostatLayout) {
		thermostatLayout.removeAllViews();
		
		ViewGroup modesRow = (ViewGroup)getLayoutInflater().inflate(R.layout.modes, (ViewGroup)findViewById(android.R.id.content), false);
		TextView labelView = (TextView)modesRow.findViewById(R.id.textLabel);
		labelView.setText(getString(R.string.labelApplyTo));
		RadioGroup radioGroup = (RadioGroup)modesRow.findViewById(R.id.radioGroup);
		final RadioButton radioHeat = (RadioButton)modesRow.findViewById(R.id.radioHeat);
		final RadioButton radioCool = (RadioButton)modesRow.findViewById(R.id.radioCool);
		final RadioButton radioAuto = (RadioButton)modesRow.findViewById(R.id.radioAuto);
		final RadioButton radioOff = (RadioButton)modesRow.findViewById(R.id.radioOff);
		final RadioButton radioAsIs = (RadioButton)modesRow.findViewById(R.id.radioAsIs);
		radioAsIs.setText(getString(R.string.actionAll));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	radioHeat.setBackgroundResource(R.drawable.gray_box_left_rounded);
            	radioCool.setBackgroundResource(R.drawable.gray_box_not_rounded);
            	radioAuto.setBackgroundResource(R.drawable.gray_box_not_rounded);
            	radioOff.setBackgroundResource(R.drawable.gray_box_not_rounded);
        		radioAsIs.setBackgroundResource(R.drawable.gray_box_right_rounded);
            	
            	if (checkedId == R.id.radioHeat) {
            		radioHeat.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
            		
            		authorization.setMode = "heat";
            	} else if (checkedId == R.id.radioCool) {
            		radioCool.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
            		
            		authorization.setMode = "cool";
            	} else if (checkedId == R.id.radioAuto) {
            		radioAuto.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
            		
            		authorization.setMode = "heat-cool";
            	} else if (checkedId == R.id.radioOff) {
            		radioOff.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
            		
            		authorization.setMode = "off";
            	} else if (checkedId == R.id.radioAsIs) {
            		radioAsIs.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
            		
            		authorization.setMode = null;
            	}
            }
        });
        
        // A non-null setMode that matches none of the four strings checks no button. In that case
        // nothing is darkened and setMode keeps its stored value.
        if (authorization.setMode != null) {
        	if (authorization.setMode.equals("heat")) {
        		radioHeat.setChecked(true);
        	} else if (authorization.setMode.equals("cool")) {
        		radioCool.setChecked(true);
        	} else if (authorization.setMode.equals("heat-cool")) {
        		radioAuto.setChecked(true);
        	} else if (authorization.setMode.equals("off")) {
        		radioOff.setChecked(true);
        	}
        } else {
        	radioAsIs.setChecked(true);
        }
		
		thermostatLayout.addView(modesRow);
	}
	
	/**
	 * Reuses the three_way layout with the first two buttons relabelled Open and Close. Open sets
	 * on to TRUE, Close sets it to FALSE, and the both button sets it to null.
	 */
	private void populateDoorControls(ViewGroup doorLayout) {
		doorLayout.removeAllViews();
		
		ViewGroup controlRow = (ViewGroup)getLayoutInflater().inflate(R.layout.three_way, (ViewGroup)findViewById(android.R.id.content), false);
		TextView labelView = (TextView)controlRow.findViewById(R.id.textThreeWay);
		labelView.setText(getString(R.string.labelApplyTo));
		RadioGroup radioGroup = (RadioGroup)controlRow.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton)controlRow.findViewById(R.id.radioOn);
		radioOn.setText(getString(R.string.actionOpen));
		final RadioButton radioOff = (RadioButton)controlRow.findViewById(R.id.radioOff);
		radioOff.setText(getString(R.string.actionClose));
		final RadioButton radioAsIs = (RadioButton)controlRow.findViewById(R.id.radioAsIs);
		radioAsIs.setText(getString(R.string.actionBoth));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	radioOn.setBackgroundResource(R.drawable.gray_box_left_rounded);
        		radioOff.setBackgroundResource(R.drawable.gray_box_not_rounded);
        		radioAsIs.setBackgroundResource(R.drawable.gray_box_right_rounded);
            	
            	if (checkedId == R.id.radioOn) {
                	radioOn.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
            		
            		authorization.on = Boolean.TRUE;
            	} else if (checkedId == R.id.radioOff) {
            		radioOff.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
            		
            		authorization.on = Boolean.FALSE;
            	} else if (checkedId == R.id.radioAsIs) {
            		radioAsIs.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
            		
            		authorization.on = null;
            	}
            }
        });
        
        if (authorization.on != null) {
        	if (authorization.on.booleanValue()) {
        		radioOn.setChecked(true);
        	} else {
        		radioOff.setChecked(true);
        	}
        } else {
        	radioAsIs.setChecked(true);
        }
		
		doorLayout.addView(controlRow);
	}

	
	/**
	 * Reuses the three_way layout again. Here Unlock is the button that sets on to TRUE, Lock sets
	 * it to FALSE, and the both button sets it to null.
	 */
	private void populateLockControls(ViewGroup lockLayout) {
		lockLayout.removeAllViews();
		
		ViewGroup controlRow = (ViewGroup)getLayoutInflater().inflate(R.layout.three_way, (ViewGroup)findViewById(android.R.id.content), false);
		TextView labelView = (TextView)controlRow.findViewById(R.id.textThreeWay);
		labelView.setText(getString(R.string.labelApplyTo));
		RadioGroup radioGroup = (RadioGroup)controlRow.findViewById(R.id.radioGroup);
		final RadioButton radioOn = (RadioButton)controlRow.findViewById(R.id.radioOn);
		radioOn.setText(getString(R.string.actionUnlock));
		final RadioButton radioOff = (RadioButton)controlRow.findViewById(R.id.radioOff);
		radioOff.setText(getString(R.string.actionLock));
		final RadioButton radioAsIs = (RadioButton)controlRow.findViewById(R.id.radioAsIs);
		radioAsIs.setText(getString(R.string.actionBoth));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	radioOn.setBackgroundResource(R.drawable.gray_box_left_rounded);
        		radioOff.setBackgroundResource(R.drawable.gray_box_not_rounded);
        		radioAsIs.setBackgroundResource(R.drawable.gray_box_right_rounded);
            	
            	if (checkedId == R.id.radioOn) {
                	radioOn.setBackgroundResource(R.drawable.darkgray_box_left_rounded);
            		
            		authorization.on = Boolean.TRUE;
            	} else if (checkedId == R.id.radioOff) {
            		radioOff.setBackgroundResource(R.drawable.darkgray_box_not_rounded);
            		
            		authorization.on = Boolean.FALSE;
            	} else if (checkedId == R.id.radioAsIs) {
            		radioAsIs.setBackgroundResource(R.drawable.darkgray_box_right_rounded);
            		
            		authorization.on = null;
            	}
            }
        });
        
        if (authorization.on != null) {
        	if (authorization.on.booleanValue()) {
        		radioOn.setChecked(true);
        	} else {
        		radioOff.setChecked(true);
        	}
        } else {
        	radioAsIs.setChecked(true);
        }
		
		lockLayout.addView(controlRow);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2600: result of the place selection
		if (requestCode == 2600 && resultCode == RESULT_OK) {
			// Only a RESULT_OK from the place request is used. The chosen key replaces placeId in
			// memory and is stored with the rest of the record by save().
			authorization.placeId = data.getStringExtra("keyPlaceId");
			bindPlace(PlaceDatabase.getInstance().getPlaceByKey(authorization.placeId));
		}
	}
	
	/**
	 * Puts the place's label on the select button when the place has a name, and shows its address
	 * or, failing that, its coordinates. It then loads the thumbnail and re-binds the two
	 * place-dependent switches, which are enabled now that placeId is set.
	 */
	private void bindPlace(Venue place) {
		Button buttonSelectPlace = (Button)findViewById(R.id.buttonSelectPlace);
		if (place.name != null && !place.name.isEmpty()) {
			buttonSelectPlace.setText(place.getLabel());
		}
		
		TextView textPlaceAddress = (TextView)findViewById(R.id.textPlaceAddress);
		if (place.address != null && !place.address.isEmpty()) {
			textPlaceAddress.setText(place.getAddress());
		} else if (place.location.getLatitude() != 0 || place.location.getLongitude() != 0) {
			DecimalFormat df = new DecimalFormat("#.######");
			String latitudeString = df.format(place.location.getLatitude());
			String longitudeString = df.format(place.location.getLongitude());
			String location = latitudeString.concat(",").concat(longitudeString);
			textPlaceAddress.setText(location);
		}
		
		ImageView imagePlacePhoto = (ImageView)findViewById(R.id.imagePlacePhoto);
        // The thumbnail is loaded with the application instance, the place and its id, and
        // ic_menu_home_32 as the drawable argument.
        IdidHelper.loadPlaceThumbnail(iDidApplication.getInstance(), imagePlacePhoto, place, place.id, R.drawable.ic_menu_home_32);
        
        Switch whereIAmSwitch = (Switch)findViewById(R.id.switchWhereIAm);
		bindWhereIAmSwitch(whereIAmSwitch);
		
		Switch whereTheyAreSwitch = (Switch)findViewById(R.id.switchWhereTheyAre);
		bindWhereTheyAreSwitch(whereTheyAreSwitch);
	}
}
