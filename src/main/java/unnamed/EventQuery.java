/*
 * Carries the four content-resolver query arguments from buildQuery to runQuery.
 */
package unnamed;

class EventQuery {
	String[] projection;
	String selection;
	String[] selectionArgs;
	String sortOrder;
}
