/*
 * Package-private pair of a Venue and a Drawable icon.
 */
package unnamed;

import android.graphics.drawable.Drawable;

class VenueIcon
{
	Venue venue;
	Drawable icon;
}
