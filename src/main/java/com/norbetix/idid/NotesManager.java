/*
 * Reacts to place-entered and place-left broadcasts by gathering the matching notes on a
 * background task, filtering them by day of week, storing them in NoteRegistry, starting
 * NotesPlayer and posting one inbox-style notification. It also saves incoming or locally written
 * notes, forwards shared notes through SharingManager, and notifies the user about notes received
 * from others. All notifications use id 996, so each new one replaces the previous one. The
 * constructor registers the receivers and publishes the instance, and destroy() undoes both.
 * Dismissing the notes notification broadcasts the canceled action, which disables "raise once"
 * notes here and stops audio in NotesPlayer.
 */
package com.norbetix.idid;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import unnamed.NoteDatabase;
import unnamed.NoteRegistry;
import unnamed.PlaceFinder;
import unnamed.IdidHelper;
import unnamed.SharingManager;
import unnamed.Venue;

//Responsible for managing notes as they begin and end
public class NotesManager extends BroadcastReceiver {
	//Properties
	private static NotesManager instance = null;
	private static final String TAG = NotesManager.class.getSimpleName();
	/**
	 * Service that owns this receiver; it is used for registration, strings, toasts and system
	 * services.
	 */
	private iDidService service = null;
	/**
	 * Guards against registering or unregistering the receivers twice.
	 */
	private boolean registered = false;
	
	//Constructor
	protected NotesManager(iDidService service) {
		this.service = service;
		NotesManager.instance = this;
		// Receivers are registered as soon as the object is built, so place broadcasts can arrive
		// before the caller uses the instance.
		registerReceivers();
	}
	/**
	 * Returns null before the constructor has run and after destroy().
	 */
	public static NotesManager getInstance() {
		return instance;
	}

	//Called upon exiting the application
	protected void destroy() {
		// Unregisters before clearing the instance, so no broadcast reaches a manager that
		// getInstance() no longer returns.
		unregisterReceivers();
		NotesManager.instance = null;
	}

	/**
	 * A null note is ignored; otherwise the sender id is stamped on the note before it goes
	 * through the same naming and storage path as any other note.
	 */
	public void addNoteFrom(String authorId, NoteInfo note) {
		if (note != null) {
			note.setFrom(authorId);
			saveNote(note);
		}
	}

	//Called upon receipt of incoming broadcasts
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action decides the branch: add a note from JSON, react to a stored note, disable
		// "raise once" notes on dismissal, or look up notes for an entered or left place.
		if (intent.getAction().equals("14.com.norbetix.idid.action.add.place.note")) {
			//Obtain the place note from the intent.
			String placeNote = intent.getStringExtra("keyPlaceNote");
			// A missing or empty JSON extra is skipped; parse or save errors are printed and
			// otherwise swallowed.
			if (placeNote != null && !placeNote.isEmpty()) {
				try {
					saveNote(NoteInfo.fromJson(placeNote));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (intent.getAction().equals("15.com.norbetix.idid.action.place.note.added")) {
			//Check if the note ID is provided.
			long noteId = intent.getLongExtra("keyPlaceNotesAddedNoteId", -1);
			// The value -1 marks a missing note id, and nothing is done in that case.
			if (noteId != -1) {
				//Get the note from database.
				NoteInfo note = NoteDatabase.getInstance().getNoteById(noteId);
				if (note != null) {
					//Determine whether place note is received from another user or added locally.
					if (note.getFrom() != null && !note.getFrom().equalsIgnoreCase(SharingManager.getInstance().getEmail())) {
						//Send notification to user if place note was added.
						boolean newNotesAdded = intent.getBooleanExtra("keyNewPlaceNotesAdded", false);
						// Notes from other users raise a notification only when the sender flags
						// the note as newly added.
						if (newNotesAdded) {
							//Notify user with notification.
							showNoteNotification(note);
						}
					} else {
						//Send confirmation message to user if place note was added locally.
						StringBuilder messageBuilder = new StringBuilder();
						// The toast is assembled from resources, for example "saved" + "and" +
						// "shared with" + the joined recipient list + ".", or just "saved" + "."
						// when there are no recipients.
						messageBuilder.append(service.getString(R.string.textNoteSaved));
						// saveSharedWith runs before the recipient list is joined, and it restores
						// the list afterwards, so the toast can still name everyone.
						if (note.getSharedWith() != null && !note.getSharedWith().isEmpty()) {
							//Share the note with the people indicated by user.
							saveSharedWith(note);

							//Display confirmation message.
							messageBuilder.append(service.getString(R.string.textAnd));
							messageBuilder.append(service.getString(R.string.textSharedWith));
							messageBuilder.append(IdidHelper.joinCommaList(note.getSharedWith(), true));
						}
						messageBuilder.append(service.getString(R.string.textPeriod));
						Toast.makeText(service, messageBuilder.toString(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else if (intent.getAction().equals("11.com.norbetix.idid.action.notes.canceled")) {
			//Get rid of "raise once" notes upon cancellation of the notification.
			disableRaiseOnceNotes();
		} else {
			// Any action other than entered-place or left-place returns here without doing
			// anything.
			boolean hasLeft = true;
			if (intent.getAction().equals("com.norbetix.idid.public.action.entered.place")) {
				hasLeft = false;
			} else if (intent.getAction().equals("com.norbetix.idid.public.action.left.place")) {
				hasLeft = true;
			} else {
				return;
			}

			// A missing coordinate defaults to 0.0. The Location is built with no provider and
			// carries only these coordinates.
			double latitude = intent.getDoubleExtra("keyLatitude", 0.0);
			double longitude = intent.getDoubleExtra("keyLongitude", 0.0);
			String placeName = intent.getStringExtra("keyPlaceName");
			String placeId = intent.getStringExtra("keyPlaceId");
			Location location = new Location((String)null);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setAltitude(0);
			// The proximity check is not overridden for broadcast-driven lookups.
			showNotesForLocation(location, placeName, placeId, hasLeft, false);
		}
	}

	/**
	 * Gives a note that has text but no name a name taken from its text, then hands the note to
	 * the database asynchronously.
	 */
	protected void saveNote(NoteInfo note) {
		if (note.getText() != null && !note.getText().isEmpty()) {
			if (note.getName() == null || note.getName().isEmpty()) {
				String name;
				// Upper-cases the first character, appends characters 1 to 23 and then "...". For
				// example, "buy milk" becomes "Buy milk...", and a 30-character text becomes its
				// first 24 characters plus "...".
				name = note.getText().substring(0, 1).toUpperCase();
				name = name.concat(note.getText().substring(1, Math.min(24, note.getText().length())).concat("..."));
                note.setName(name);

			}
		}

		// Runs even when the text is null or empty, in which case the name is left as it is.
		NoteDatabase.getInstance().addNoteAsync(note);
	}
	
	/**
	 * Disables all "raiseOnce" notes upon user request to dismiss notifications.
	 */
	private void disableRaiseOnceNotes() {
		//Get the collection of notes from registry.
		Collection<NoteInfo> notes = NoteRegistry.getNotes();
		if (notes != null) {
			//Disable all notes with their raiseOnce flag set to true.
			for (NoteInfo note : notes) {
				// Notes that are already disabled are skipped, so each note is written to the
				// database at most once per dismissal.
				if (note.isRaiseOnce() && !note.isDisabled()) {
					//Disable notes with the "raise once" flag set
					note.setDisabled(true);
					
					//Update the stored note.
					NoteDatabase.getInstance().updateNote(note);
				}
			}
		}
	}

	/**
	 * Sends a copy of the note to its recipients under a reset id (-1), then puts the recipient
	 * list back on the local note.
	 */
	private void saveSharedWith(NoteInfo note) {
		//Reset the note ID before sending.
		note.setId(-1);

		//Send the note to the recipients.
		ArrayList<String> users = new ArrayList<String>(note.getSharedWith());
		// The list is cleared only while sending, so the sent note carries no recipient list; the
		// copy in users is what SharingManager receives.
		note.setSharedWith(null);
		SharingManager.getInstance().sendPlaceNote(note, users);
		// Restores the list so the caller can still read it afterwards.
		note.setSharedWith(users);
	}

	/**
	 * Gathers notes for a place off the main thread, then delivers them on the main thread. Any
	 * notes notification that is already showing is cancelled first, even if the new lookup finds
	 * nothing.
	 */
	protected void showNotesForLocation(final Location location, final String placeName, final String placeId, final boolean hasLeft, final boolean overrideProximityCheck) {
		//Dismiss notification already being shown if any.
		@SuppressWarnings("static-access")
		NotificationManager newsNotificationManager = (NotificationManager)iDidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 996 is the same id the single-note and list notifications use.
		newsNotificationManager.cancel(996);

		// loadNotes runs in doInBackground because it queries the database and searches for
		// places; deliverNotes runs in onPostExecute so that notification and playback work
		// happens on the main thread.
		new AsyncTask<Void, Void, List<NoteInfo>>() {
			@Override
			protected List<NoteInfo> doInBackground(Void... params) {
				return loadNotes(params);
			}

			@Override
			protected void onPostExecute(List<NoteInfo> notes) {
				deliverNotes(notes);
			}

			// Merges several lookups in a fixed order: place types of the given place id
			// (non-smart notes), place name, distance to the location, flagged notes, and place
			// types of venues nearby. Disabled notes and notes already in the list are skipped, so
			// the first lookup that finds a note decides its position. The day-of-week filter is
			// applied last.
			protected List<NoteInfo> loadNotes(Void... params) {
				List<NoteInfo> notes =
                        (List<NoteInfo>) NoteRegistry.createNotes();

				//Get notes by place ID if any.
				if (placeId != null && !placeId.isEmpty()) {
					Venue place = PlaceFinder.findPlaceById(placeId);
					if (place != null) {
						// Only the place's tags that filterPlaceTypes keeps are used for the type
						// query.
						Collection<NoteInfo> noteList = NoteDatabase.getInstance().getNonSmartNotesByPlaceTypes(PlaceFinder.getInstance().filterPlaceTypes(place.tags), hasLeft, overrideProximityCheck);
						if (noteList != null && !noteList.isEmpty()) {
							for (NoteInfo note : noteList) {
								if (!note.isDisabled()) {
									notes.add(note);
								}
							}
						}
					}
				}

				//Get notes by place name if any.
				if (placeName != null && !placeName.isEmpty()) {
					// This and the following lookups use contains() to skip notes an earlier
					// lookup already added.
					Collection<NoteInfo> noteList = NoteDatabase.getInstance().getNotesByPlaceName(placeName, hasLeft, overrideProximityCheck);
					if (noteList != null && !noteList.isEmpty()) {
						for (NoteInfo note : noteList) {
							if (!note.isDisabled() && !notes.contains(note)) {
								notes.add(note);
							}
						}
					}
				}
				
				//Get notes if closer to note location.
				Collection<NoteInfo> noteList = NoteDatabase.getInstance().getNotesNear(location, hasLeft, overrideProximityCheck);
				// The same skip rules apply here: disabled notes and notes already in the list are
				// left out.
				if (noteList != null && !noteList.isEmpty()) {
					for (NoteInfo note : noteList) {
						if (!note.isDisabled() && !notes.contains(note)) {
							notes.add(note);
						}
					}
				}
				
				//Get notes with pinnedSticky flag set if any.
				noteList = NoteDatabase.getInstance().getNotesWithFlags(hasLeft, overrideProximityCheck);
				if (noteList != null && !noteList.isEmpty()) {
					for (NoteInfo note : noteList) {
						if (!note.isDisabled() && !notes.contains(note)) {
							notes.add(note);
						}
					}
				}

				//If the place ID was not generated by iDid, or the proximity check is overridden, get similar notes by place type
				if ((placeId == null || placeId.startsWith("iDid-")) && !overrideProximityCheck) {
					//No lookup by place type needed.
				} else {
					//Find similar notes by the types of nearby places.
					Collection<Venue> venues = PlaceFinder.searchPlaces(location, null, null, null, 600, this, false, true);
					// The nearby-venue search runs when a place id is given that does not start
					// with "iDid-", or when the proximity check is overridden. Tags from every
					// venue found are merged without duplicates before filtering.
					if (venues != null && !venues.isEmpty()) {
						// The capacity is only a starting size; a venue can contribute several
						// tags.
						Collection<String> tags = new ArrayList<String>(venues.size());
						for (Venue venue : venues) {
							if (venue.tags != null && !venue.tags.isEmpty()) {
								for (String tag : venue.tags) {
									if (!tags.contains(tag)) {
										tags.add(tag);
									}
								}
							}
						}
						// The cast holds because tags was created as an ArrayList.
						List<String> tagList = PlaceFinder.getInstance().filterPlaceTypes((List<String>) tags);
						noteList = NoteDatabase.getInstance().getNotesByPlaceTypes(tagList, hasLeft, overrideProximityCheck);
						if (noteList != null && !noteList.isEmpty()) {
							for (NoteInfo note : noteList) {
								if (!note.isDisabled() && !notes.contains(note)) {
									notes.add(note);
								}
							}
						}
					}
				}

				//Filter notes by user's selection of day of week.
				List<NoteInfo> todaysNotes = new ArrayList<NoteInfo>(notes.size());
				// The local weekday name plus "s". In an English locale a Monday gives "Mondays",
				// which is compared case-insensitively with each comma-separated entry of a note's
				// day field.
				String dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(Calendar.getInstance().getTime()).concat("s");
				// Decides the weekend and weekday keywords once for all notes.
				boolean isWeekend = IdidHelper.isWeekend(System.currentTimeMillis());
				List<String> userDays;
				// A note whose day field is set is kept only if an entry matches. For example,
				// "Mondays" checked on a Tuesday drops the note, while the weekend keyword checked
				// on a Saturday keeps it. Each note is added at most once because of the break.
				for (NoteInfo note : notes) {
					if (note.getDay() != null && !note.getDay().isEmpty()) {
						userDays = IdidHelper.splitCommaList(note.getDay());
						if (userDays != null && !userDays.isEmpty()) {
							for (String userDay : userDays) {
								// The keyword strings come from resources, so they follow the
								// app's language.
								if (userDay.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandWeekends))) {
									if (isWeekend) {
										todaysNotes.add(note);
										break;
									}
								} else if (userDay.equalsIgnoreCase(iDidApplication.getInstance().getString(R.string.commandWeekdays))) {
									if (!isWeekend) {
										todaysNotes.add(note);
										break;
									}
								} else if (userDay.equalsIgnoreCase(dayOfWeek)) {
									todaysNotes.add(note);
									break;
								}
							}
						}
					} else {
						//Display note regardless of the day.
						todaysNotes.add(note);
					}
				}

				// Notes with no day field are always part of this list.
				return todaysNotes;
			}

			// With an empty result, nothing further happens apart from the cancellation done
			// earlier.
			protected void deliverNotes(List<NoteInfo> notes) {
				super.onPostExecute(notes);
				// The registry is filled before playback starts because NotesPlayer.startPlayback
				// reads NoteRegistry.getNotes() from index 0.
				if (notes != null && !notes.isEmpty()) {
					//Save the notes and temporarily store for later playback.
					NoteRegistry.setNotes(notes);
					//Start playing note audio or text-to-speech (TTS)
					NotesPlayer.getInstance().startPlayback();
					//Notify user.
					showNotesNotification(notes);
				}
			}
		}.execute();
	}

	/**
	 * Registers the objects that can receive broadcasts
	 */
	@SuppressLint("InlinedApi")
	private void registerReceivers() {
		// Place actions are registered without flags or a permission; the note actions are
		// registered separately below.
		if (!registered) {
			IntentFilter placeFilter = new IntentFilter("com.norbetix.idid.public.action.entered.place");
			placeFilter.addAction("com.norbetix.idid.public.action.left.place");
			service.registerReceiver(this, placeFilter);

			IntentFilter noteFilter = new IntentFilter("14.com.norbetix.idid.action.add.place.note");
			noteFilter.addAction("15.com.norbetix.idid.action.place.note.added");
			noteFilter.addAction("16.com.norbetix.idid.action.periodic.place.notes.collector");
			noteFilter.addAction("11.com.norbetix.idid.action.notes.canceled");
			// On API 33 and above the note filter is limited to the app's own broadcasts; on older
			// versions a sender must hold the app's receive permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				service.registerReceiver(this, noteFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				service.registerReceiver(this, noteFilter, "com.norbetix.idid.permission.RECEIVE_NOTES", null);
			}
			registered = true;
		}
	}

	/**
	 * Unregister previously-registered objects
	 */
	private void unregisterReceivers() {
		// Only unregisters if registration happened, so calling destroy() twice does not
		// unregister twice.
		if (registered) {
			service.unregisterReceiver(this);
			registered = false;
		}
	}

	/**
	 * Builds the notification for a single note received from another user on a background task,
	 * because loading the sender's photo reads a file, then posts it on the main thread.
	 */
	@SuppressWarnings("deprecation")
	private void showNoteNotification(final NoteInfo note) {
		//Reduce lag by processing on another thread
		new AsyncTask<Void, Void, Notification>() {
			@Override
			protected Notification doInBackground(Void... params) {
				return buildNotification(params);
			}
			
			@Override
			protected void onPostExecute(Notification notification) {
				showNotification(notification);
			}
			
			//Create the notification builder
			@SuppressLint("NewApi")
			protected Notification buildNotification(Void... params) {
				@SuppressLint("InlinedApi")
				Intent editNoteIntent = new Intent(service, note.isSmartNote() ? SmartNotesActivity.class : EditNotesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// A timestamp action makes each intent distinct, so a new PendingIntent replaces
				// any earlier one that carried a different note id.
				editNoteIntent.setAction(Long.toString(System.currentTimeMillis()));
				editNoteIntent.putExtra("keyNoteId", note.getId());
				// Opens the smart-notes or edit-notes screen for this note's id in a fresh task.
				PendingIntent editNotePendingIntent = PendingIntent.getActivity(service, 0, editNoteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				String title = service.getString(R.string.titlePlaceNoteReceived);
				
				String content = note.getText();
				if (content != null && !content.isEmpty()) {
					// Shortens the text to at most 40 characters plus "...". A 100-character note
					// shows 40 characters, while "hi" becomes "hi...".
					content = content.substring(0, Math.min(40, content.length())).concat("...");
				}
				
				String info = note.getFrom();
				
				//Obtain the picture of the person who sent the note.
				FriendInfo friend;
				Bitmap contactPhoto = null;
				// The sender's photo is loaded only when the sender maps to a known friend whose
				// photo string does not start with "http"; such a string is opened through the
				// content resolver. Failures leave the photo null.
				if (info != null && !info.isEmpty()) {
					friend = FriendInfo.populateFromEmail(info);
					if (friend != null) {
						if (friend.getPhoto() != null && !friend.getPhoto().isEmpty()) {
							try {
								// A string starting with "https" also starts with "http", so both
								// web forms are skipped here.
								if (!friend.getPhoto().startsWith("http") && !friend.getPhoto().startsWith("https")) {
									AssetFileDescriptor afd = iDidApplication.getInstance().getContentResolver().openAssetFileDescriptor(Uri.parse(friend.getPhoto()), "r");
									if (afd != null) {
										contactPhoto = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor());
										afd.close();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// The two builders differ only in setting the sender's photo as the large icon.
				if (contactPhoto != null) {
					@SuppressLint("InlinedApi")
					Notification n = iDidApplication.newNotificationBuilder(service)
					.setContentTitle(title)
					.setContentText(content)
					.setContentInfo(info)
					.setAutoCancel(true)
					.setLights(Color.argb(255, 255, 0, 255), 500, 4000)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(editNotePendingIntent)
					.setSound(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.pop))
					.setSmallIcon(R.drawable.notification_note_black_96)
					.setLargeIcon(contactPhoto)
					.getNotification();
					return n;
				} else {
					@SuppressLint("InlinedApi")
					Notification n = iDidApplication.newNotificationBuilder(service)
					.setContentTitle(title)
					.setContentText(content)
					.setContentInfo(info)
					.setAutoCancel(true)
					.setLights(Color.argb(255, 255, 0, 255), 500, 4000)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(editNotePendingIntent)
					.setSound(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.pop))
					.setSmallIcon(R.drawable.notification_note_black_96)
					.getNotification();
					return n;
				}
			}
			
			protected void showNotification(Notification n) {
				super.onPostExecute(n);
				NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				// Uses id 996, so this replaces any notes list that is currently shown.
				notificationManager.notify(996, n);
			}
		}.execute();
	}

	//Displays notes as a notification.
	private void showNotesNotification(List<NoteInfo> notes) {
		// Posts the list notification under id 996, replacing any earlier single-note or list
		// notification.
		@SuppressWarnings("static-access")
		NotificationManager notificationManager = (NotificationManager)iDidApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(996, buildNotesNotification(notes));
	}
	//Builds a notification that displays notes as a list.
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private Notification buildNotesNotification(List<NoteInfo> notes) {
		@SuppressWarnings("static-access")
		Intent notesListIntent = new Intent(iDidApplication.getInstance(), ListNotesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The timestamp action keeps the list PendingIntent distinct from earlier ones.
		notesListIntent.setAction(Long.toString(System.currentTimeMillis()));
		notesListIntent.putExtra("keyFromNotification", true);

		// Swiping the notification away sends this broadcast, which disables "raise once" notes
		// here and releases the player in NotesPlayer.
		Intent deleteNotesIntent = new Intent("11.com.norbetix.idid.action.notes.canceled");
		@SuppressWarnings("static-access")
		Notification.Builder builder = iDidApplication.newNotificationBuilder(iDidApplication.getInstance())
		.setContentTitle(iDidApplication.getInstance().getString(R.string.titleNotesForHere))
		.setAutoCancel(true)
		.setLights(Color.argb(255, 255, 0, 255), 500, 4000)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(PendingIntent.getActivity(iDidApplication.getInstance(), 0, notesListIntent, PendingIntent.FLAG_CANCEL_CURRENT))
		.setDeleteIntent(PendingIntent.getBroadcast(iDidApplication.getInstance(), 0, deleteNotesIntent, PendingIntent.FLAG_CANCEL_CURRENT))
		.setSmallIcon(R.drawable.notification_note_black_96);

		Notification.InboxStyle style = new Notification.InboxStyle();
		style.setBigContentTitle(iDidApplication.getInstance().getString(R.string.titleNotesForHere));

		// Notes from other users are prefixed with the "from" label and the sender. Without a
		// known user email, every note is shown as plain text.
		String user = SharingManager.getInstance().getEmail();
		FriendInfo from;
		for (NoteInfo note : notes) {
			// This comparison is case-sensitive, unlike the sender check in onReceive.
			if (user != null && note.getFrom() != null && !note.getFrom().equals(user)) {
				from = FriendInfo.populateFromEmail(note.getFrom());
				if (from != null) {
					SpannableStringBuilder sb = new SpannableStringBuilder();
					// Example line: the from label, then the friend's display name, "-" and the
					// note text.
					sb.append(iDidApplication.getInstance().getString(R.string.labelFrom).concat(from.getDisplayName()).concat("-").concat(note.getText()));
					int spanStart = 0;
					int spanEnd = sb.length();
					int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
					sb.setSpan(new ForegroundColorSpan(iDidApplication.getInstance().getResources().getColor(android.R.color.holo_blue_dark)), spanStart, spanEnd, flags);
					style.addLine(sb);
				} else {
					SpannableStringBuilder sb = new SpannableStringBuilder();
					// When the sender is not a known friend, the raw sender id takes the place of
					// the display name.
					sb.append(iDidApplication.getInstance().getString(R.string.labelFrom).concat(note.getFrom()).concat("-").concat(note.getText()));
					int spanStart = 0;
					int spanEnd = sb.length();
					int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
					sb.setSpan(new ForegroundColorSpan(iDidApplication.getInstance().getResources().getColor(android.R.color.holo_blue_dark)), spanStart, spanEnd, flags);
					style.addLine(sb);
				}
			} else {
				// The user's own notes, and notes with no sender, show only their text. Every line
				// is colored dark blue.
				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(note.getText());
				int spanStart = 0;
				int spanEnd = sb.length();
				int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
				sb.setSpan(new ForegroundColorSpan(iDidApplication.getInstance().getResources().getColor(android.R.color.holo_blue_dark)), spanStart, spanEnd, flags);
				style.addLine(sb);
			}
		}

		Notification n = builder.setStyle(style).build();
		// Sound is set on the built notification only when the place-note sound setting is on.
		if (iDidApplication.getInstance().getNotificationSettings().soundPlaceNotes) {
			n.sound = Uri.parse("android.resource://" + iDidApplication.getInstance().getPackageName() + "/" + R.raw.pop);
		}

		return n;
	}
}
