package unnamed;

import com.norbetix.idid.NoteInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the notes last raised for a place, so that the player and the notes list show the same
 * notes that the notification announced.
 */
public class NoteRegistry {
	private static List<NoteInfo> notes = null;

	/**
	 * The notes last stored with setNotes, or null before any were stored.
	 */
	public static Collection<NoteInfo> getNotes() {
		return notes;
	}

	/**
	 * A new, empty, modifiable list to collect notes in.
	 */
	public static Collection<NoteInfo> createNotes() {
		return new ArrayList<NoteInfo>();
	}

	public static void setNotes(List<NoteInfo> newNotes) {
		notes = newNotes;
	}
}
