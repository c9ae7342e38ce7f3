/*
 * Holds one friend's contact details and last known position, converts it to and from JSON with
 * Gson, and builds instances by querying the Android contacts provider. The phone-number,
 * single-email, multi-email and Uri lookups all rely on populateFromContactId, which reads the
 * name, photo, phone numbers and emails for one contact. The email-based paths then overlay
 * location and date from the FriendLookup singleton. When no contact matches, they fall back to a
 * bare record built from the email itself. getEmailsForName and getEmailsForUniqueContactName
 * match contacts by display name and return address lists instead of records.
 */
package com.norbetix.idid;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.FriendLookup;
import unnamed.IdidHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Contact record for a friend, stored as JSON under underscore-prefixed keys. contactId is
 * transient, so it is never written to JSON and reads back as -1 after fromJson. The static
 * helpers build records from the device address book and from FriendLookup.
 */
public class FriendInfo {

    private static final String TAG = FriendInfo.class.getSimpleName();

    /**
     * Returns null instead of throwing when Gson cannot parse the input, after printing the stack
     * trace, so callers must null-check the result.
     */
    public static FriendInfo fromJson(String str) {
        FriendInfo info = null;
        try {
            Gson mapper = new Gson();
            info = mapper.fromJson(str, FriendInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns null if serialization throws. Fields that are still null, such as an unset photo,
     * are left out of the JSON under Gson's default settings.
     */
    public String toJson() {
        String json = null;
        try {
            Gson mapper = new Gson();
            json = mapper.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Primary address, which equals compares on. populateFromContactId fills it with the contact's
     * first non-empty lowercased address.
     */
    @SerializedName (value = "_email")
    private String email = null;
    @SerializedName (value = "_displayName")
    private String displayName = null;
    @SerializedName (value = "_phoneNumber")
    private String phoneNumber = null;
    /**
     * Filled only from a mobile-type phone row, and in that case it holds the same value as
     * phoneNumber.
     */
    @SerializedName (value = "_mobileNumber")
    private String mobileNumber = null;
    /**
     * Latitude and longitude stay 0.0 until set, so a record with no known position reads as 0/0
     * through getLocation.
     */
    @SerializedName (value = "_latitude")
    private double latitude;
    @SerializedName (value = "_longitude")
    private double longitude;
    /**
     * Set only from a FriendLookup entry in the populate methods, and stays 0 for a record read
     * purely from the address book.
     */
    @SerializedName (value = "_date")
    private long date;
    /**
     * Holds the contact's thumbnail URI string as read in populateFromContactId. A non-empty value
     * is what stops the search loops in the email lookups.
     */
    @SerializedName (value = "_photo")
    private String photo;

    // Emails for contacts.
    @SerializedName (value = "_emails")
    private Collection<String> emails = null;

    // Contact ID.
    private transient long contactId = -1;

    /**
     * Set email address.
     * @param email Email address.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Return email address.
     * @return Email address.
     */
    public String getEmail() {
        return email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Name splitting is left to IdidHelper, applied to displayName, which can still be null on a
     * bare record.
     */
    public String getFirstName() {
        return IdidHelper.extractFirstName(getDisplayName());
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * Set contact photo.
     * @param photo Photo.
     */
    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Return contact photo.
     * @return Contact photo.
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * Builds a new Location on every call, with no provider name and altitude fixed at 0.0.
     * Changing the returned object does not alter this record.
     */
    public Location getLocation() {
        Location loc = new Location((String) null);
        loc.setLatitude(getLatitude());
        loc.setLongitude(getLongitude());
        loc.setAltitude(0.0);
        return loc;
    }

    /**
     * A null location is ignored and the previous coordinates are kept. Only latitude and
     * longitude are copied, not time or accuracy.
     */
    public void setLocation(Location loc) {
        if (loc != null) {
            this.latitude = loc.getLatitude();
            this.longitude = loc.getLongitude();
        }
    }

    /**
     * Set list of emails for contact.
     */
    public void setEmails(Collection<String> emails) {
        this.emails = emails;
    }

    /**
     * Return list of emails for contact.
     */
    public Collection<String> getEmails() {
        return this.emails;
    }

    @Override
    public String toString() {
        // Leaves out the mobile number, photo, date and the emails collection.
        return "FriendInfo: " + this.displayName + "<" + this.email + "> - " + this.phoneNumber
                + " @ " + this.latitude
                + "/"   + this.longitude;
    }

    /**
     * Return true if the provided friend info is for the same user as this information.
     * @param that Other friend.
     * @return Same friend.
     */
    public boolean equals(FriendInfo that) {
        // This takes a FriendInfo parameter, so it overloads Object.equals rather than overriding
        // it, and List.contains or HashMap still compare by identity. Otherwise two records match
        // when their emails are equal ignoring case. A null email on the other record gives false,
        // and a null email on this one makes equalsIgnoreCase return false.
        return this == that || ((that == null || that.getEmail() == null) ? false : that.getEmail().equalsIgnoreCase(this.getEmail()));
    }

    /**
     * Lookup a user using a phone number.
     * @param context Current context.
     * @param phoneNumber Phone number.
     * @return User.
     */
    public static FriendInfo populateFromPhoneNumber(Context context, String phoneNumber) {
        FriendInfo friend = null;
        // Null or empty numbers return null without any query.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            friend = new FriendInfo();
            // The formatted number is the display name of the fallback record, which is returned
            // with contactId -1 when no contact matches.
            friend.setDisplayName(IdidHelper.formatPhoneNumber(phoneNumber));
            // The number is URI-encoded before it is appended to the PhoneLookup filter URI, so
            // characters such as + or spaces stay inside one path segment.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor contactCursor = context.getContentResolver().query(contactUri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
            // Only the first matching contact is used. A match replaces the fallback record
            // entirely, so the display name becomes the contact's own rather than the formatted
            // number.
            if (contactCursor != null && contactCursor.moveToNext()) {
                // Get contact ID.
                long contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                if (contactId != -1) {
                    friend = FriendInfo.populateFromContactId(contactId);
                }
            }
            // Closed whether or not a row was found.
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return friend;
    }

    /**
     * Collects the distinct contact IDs for all the given emails. Uses the first contact that has
     * a photo, or else the last one. Location and date come from FriendLookup. The result's emails
     * are always the caller's collection. If no contact is found, the casts require emails to be a
     * List.
     */
    protected static FriendInfo populateFromEmails(Collection<String> emails) {
        FriendInfo friend = null;
        // A null or empty collection returns null.
        if (emails != null && !emails.isEmpty()) {
            String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, };
            List<Long> contactIds = new ArrayList<Long>();
            // Runs one Email query per address and keeps contact ids in order of first appearance
            // without repeats. For example, if a and b both belong to contact 7 and b also to
            // contact 9, the ids are [7, 9].
            for (String email : emails) {
                Cursor cursor = iDidApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, ContactsContract.CommonDataKinds.Email.DATA1 + " = ?", new String[]{email}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            Long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                            if (id != -1 && contactIds.contains(id) == false) {
                                contactIds.add(id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.close();
                }
            }
            for (Long id : contactIds) {
                // Each pass replaces friend with a full read of that contact, costing three
                // queries per id, until the photo check breaks out.
                friend = populateFromContactId(id);
                if (friend.getPhoto() != null && !friend.getPhoto().isEmpty()) {
                    break;
                }
            }
            if (friend != null) {
                // This lookup uses the contact's own addresses as read from the address book. The
                // caller's collection replaces them only afterwards, in setEmails below.
                FriendInfo contact = FriendLookup.getInstance().findFirstFriend((List<String>) friend.getEmails());
                if (contact != null) {
                    friend.setLocation(contact.getLocation());
                    friend.setDate(contact.getDate());
                }
                // Because the emails are replaced last, the lookup above saw the contact's
                // addresses while the returned record carries the caller's.
                friend.setEmails(emails);
            } else {
                // No contact id was found, so the first address serves as both display name and
                // email, and contactId stays -1.
                friend = new FriendInfo();
                friend.setEmails(emails);
                friend.setDisplayName(((List<String>) emails).get(0));
                friend.setEmail(((List<String>) emails).get(0));
                // Use the first email given to populate this contact.
                FriendInfo contact = FriendLookup.getInstance().findFirstFriend((List<String>) friend.getEmails());
                if (contact != null) {
                    friend.setLocation(contact.getLocation());
                    friend.setDate(contact.getDate());
                }
            }
        }
        return friend;
    }

    /**
     * For a found contact, email is set to the looked-up address, even if the contact's first
     * email differs. A cached FriendLookup entry supplies location and date. It overrides phone,
     * mobile, name and photo only where the cached value is non-null.
     */
    public static FriendInfo populateFromEmail(String email) {
        FriendInfo friend = null;
        // A null or empty address returns null.
        if (email != null && !email.isEmpty()) {
            String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, };
            Cursor cursor = iDidApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, ContactsContract.CommonDataKinds.Email.DATA1 + " = ?", new String[]{email}, null);
            if (cursor != null) {
                long contactId;
                // Each matching contact is read in full until one has a non-empty photo. Rows
                // whose id is -1 are skipped.
                while (cursor.moveToNext()) {
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    if (contactId == -1) {
                        continue;
                    }
                    friend = populateFromContactId(contactId);
                    if (friend.getPhoto() != null && !friend.getPhoto().isEmpty()) {
                        break;
                    }
                }
                cursor.close();
            }
            if (friend != null) {
                friend.setEmail(email);
                // The address-book values are read first, so any non-null cached field below
                // overrides them. Swapping the order would let the address book win instead.
                FriendInfo contact = FriendLookup.getInstance().getFriend(email);
                if (contact != null) {
                    friend.setLocation(contact.getLocation());
                    friend.setDate(contact.getDate());
                    if (contact.getMobileNumber() != null) {
                        friend.setMobileNumber(contact.getMobileNumber());
                    }
                    if (contact.getPhoneNumber() != null) {
                        friend.setPhoneNumber(contact.getPhoneNumber());
                    }
                    if (contact.getDisplayName() != null) {
                        friend.setDisplayName(contact.getDisplayName());
                    }
                    if (contact.getPhoto() != null) {
                        friend.setPhoto(contact.getPhoto());
                    }
                }
            } else {
                // No contact matched. The address becomes both the display name and the only entry
                // of a new one-element emails list, so getEmails is non-null for this fallback.
                friend = new FriendInfo();
                friend.setEmail(email);
                friend.setDisplayName(email);
                List<String> emails = new ArrayList<String>(1);
                emails.add(email);
                friend.setEmails(emails);
                FriendInfo contact = FriendLookup.getInstance().getFriend(email);
                if (contact != null) {
                    friend.setLocation(contact.getLocation());
                    friend.setDate(contact.getDate());
                }
            }
        }
        return friend;
    }

    /**
     * Return the user information for the provided contact ID.
     * @param contactId Contact ID
     * @return User information.
     */
    protected static FriendInfo populateFromContactId(long contactId) {
        FriendInfo friend = null;
        // -1 is the no-contact marker used throughout this class, so it yields null rather than an
        // empty record.
        if (contactId != -1) {
            friend = new FriendInfo();
            friend.setContactId(contactId);
            final String[] PROJECTION = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.PHOTO_THUMBNAIL_URI, };
            final String CLAUSE = ContactsContract.Data.CONTACT_ID + " = ?";
            String[] ARGS = new String[] { Long.toString(contactId), };
            Cursor cursor = iDidApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION, CLAUSE, ARGS, null);
            if (cursor != null) {
                // Only the first Data row is read, since name and photo URI are contact-level
                // columns repeated on every row. With no rows the getters throw, the catch absorbs
                // it, and name and photo stay null.
                cursor.moveToFirst();
                try {
                    friend.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                    friend.setPhoto(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI)));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
            final String[] PROJECTION3 = new String[] { ContactsContract.CommonDataKinds.Phone.DATA1, ContactsContract.CommonDataKinds.Phone.TYPE };
            Cursor cursor3 = iDidApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION3, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { Long.toString(contactId) }, null);
            // Every usable number overwrites phoneNumber, and the loop stops at the first
            // mobile-type row, which is stored in both fields. For example, a home row followed by
            // a mobile row gives both fields the stripped mobile number. With no mobile row,
            // phoneNumber ends as the last usable number and mobileNumber stays null.
            while (cursor3.moveToNext()) {
                String phoneNumber = cursor3.getString(cursor3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    phoneNumber = IdidHelper.stripPhoneFormatting(phoneNumber);
                    // Checked again because stripping the formatting can leave an empty string.
                    if (phoneNumber.isEmpty() == false) {
                        friend.setPhoneNumber(phoneNumber);
                        if (cursor3.getInt(cursor3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            friend.setMobileNumber(phoneNumber);
                            break;
                        }
                    }
                }
            }
            cursor3.close();
            String[] PROJECTION2 = new String[] { ContactsContract.CommonDataKinds.Email.DATA1, };
            Cursor cursor2 = iDidApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION2, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{Long.toString(contactId)}, null);
            // The emails list is created on the first email row, so a contact with no email rows
            // keeps emails null.
            while (cursor2.moveToNext()) {
                if (friend.emails == null) {
                    friend.emails = new ArrayList<String>();
                }
                String email = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                if (email != null) {
                    email = email.toLowerCase();
                }
                if (email != null && !email.isEmpty()) {
                    if (friend.email == null || friend.email.isEmpty()) {
                        friend.email = email;
                    }
                    // Addresses are added in query order, lowercased and without removing repeats.
                    friend.emails.add(email);
                }
            }
            cursor2.close();
        }
        return friend;
    }

    /**
     * Resolves a contact Uri to its _ID and reads the full record. A Uri with no rows leaves the
     * id at -1, so populateFromContactId returns null.
     */
    protected static FriendInfo populateFromUri(Context context, Uri data) {

        FriendInfo friend = null;

        if (data != null) {
            // get the contact id from the Uri
            final String[] PROJECTION1 = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, };
            Cursor cursor1 = context.getContentResolver().query(data, PROJECTION1, null, null, null);
            long contactId = -1;
            if (cursor1 != null) {
                if (cursor1.moveToFirst()) {
                    contactId = cursor1.getLong(cursor1.getColumnIndex(ContactsContract.Contacts._ID));
                }
                cursor1.close();
            }

            friend = populateFromContactId(contactId);
        }

        return friend;
    }

    /**
     * Collects distinct lowercased emails of all contacts whose display name contains either the
     * first three or the last three characters of name. Names shorter than three characters return
     * null, and a null contact cursor also returns null rather than an empty list.
     */
    public static List<String> getEmailsForName(String name) {
        List<String> emails = null;
        if (name != null && !name.isEmpty() && name.length() > 2) {
            Context context = iDidApplication.getInstance();
            String[] contactProjection = new String[] {
                ContactsContract.Contacts._ID
            };
            String contactClause = "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)" + " OR " + "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)";
            // For example, "Robert" gives the patterns %ert% and %Rob%, while a three-letter name
            // such as "Ann" uses %Ann% for both.
            String query3 = "%" + (name.length() > 3 ? name.substring(name.length() - 3, name.length()) : name) + "%";
            String query2 = "%" + (name.length() > 3 ? name.substring(0, 3) : name) + "%";
            Cursor contactCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, contactProjection, contactClause, new String[] { query3, query2 }, null);
            List<String> contactIds = null;
            if (contactCursor != null) {
                contactIds = new ArrayList<String>(contactCursor.getCount());
                String id;
                while (contactCursor.moveToNext()) {
                    id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    if (id != null && !id.isEmpty()) {
                        contactIds.add(id);
                    }
                }
                contactCursor.close();
            }
            if (contactIds != null) {
                emails = new ArrayList<String>(contactIds.size());
                for (String contactId : contactIds) {
                    String[] PROJECTION2 = new String[] { ContactsContract.CommonDataKinds.Email.DATA1, };
                    Cursor cursor2 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION2, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    while (cursor2.moveToNext()) {
                        String email = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        if (email != null) {
                            email = email.toLowerCase();
                        }
                        // Duplicates are removed across all matched contacts, because the check
                        // runs against the shared result list.
                        if (email != null && !email.isEmpty() && !emails.contains(email)) {
                            emails.add(email);
                        }
                    }
                    cursor2.close();
                }
            }
        }
        return emails;
    }

    /**
     * Returns the lowercased, distinct emails of the single contact matched by name. Returns null
     * when no contact or several contacts match.
     */
    protected static List<String> getEmailsForUniqueContactName(String name) {
        List<String> emails = null;
        if (name != null && !name.isEmpty()) {
            final String[] PROJECTION3 = new String[] {
                    ContactsContract.Contacts._ID,
            };
            // The name must equal the display name, or appear in it with a space after it, before
            // it, or on both sides. For example, "Ann" matches "Ann Lee" through %Ann % and "Mary
            // Ann" through % Ann%, but a contact named just "Annette" matches none of the four
            // patterns.
            final String CLAUSE3 = "(" + ContactsContract.Contacts.DISPLAY_NAME + " = ?)"
                    + " OR " + "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)"
                    + " OR " + "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)"
                    + " OR " + "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)";
            final String query3 = "% " + name + " %";
            final String query2 = "%" + name + " %";
            final String query1 = "% " + name + "%";
            Cursor cursor3 = iDidApplication.getInstance().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION3, CLAUSE3, new String[] { name, query3, query2, query1 }, null);
            String contactId = null;
            boolean isUniqueContact = true;
            if (cursor3 != null) {
                // Zero matches and several matches both end with contactId null, so the result is
                // null. Two contacts sharing the same name count as ambiguous.
                isUniqueContact = (cursor3.getCount() == 1);
                if (isUniqueContact) {
                    // Ensure we can move to first (not zero rows).
                    if (cursor3.moveToFirst()) {
                        contactId = cursor3.getString(cursor3.getColumnIndex(ContactsContract.Contacts._ID));
                    }
                }
                cursor3.close();
            }
            if (contactId != null && isUniqueContact) {
                emails = new ArrayList<String>();
                String[] PROJECTION2 = new String[] { ContactsContract.CommonDataKinds.Email.DATA1, };
                Cursor cursor2 = iDidApplication.getInstance().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION2, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                while (cursor2.moveToNext()) {
                    String email = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                    if (email != null) {
                        email = email.toLowerCase();
                    }
                    if (email != null && !email.isEmpty() && !emails.contains(email)) {
                        emails.add(email);
                    }
                }
                cursor2.close();
            }
        }
        return emails;
    }

}
