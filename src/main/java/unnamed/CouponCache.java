/*
 * Keeps coupons in a static in-memory map keyed by id and mirrors their ids in CouponDatabase.
 * addCoupons first drops expired coupons and, once the map holds 500 or more, those added over two
 * days ago, then stamps and stores each coupon with a non-empty id and hands the ids to the
 * database for background insertion. findNearby scans the map for coupons within 804 metres of a
 * location and returns them sorted. CouponDatabase's constructor must have run first, since every
 * database call goes through getInstance().
 */
package unnamed;

import android.location.Location;

import com.norbetix.idid.Coupon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

// This class contains a memory cache of coupons, with their ids mirrored in the coupon cache database.
public class CouponCache {

	/**
	 * Shared by all static methods; removeExpired and trimCache hold its lock while they iterate
	 * and remove.
	 */
	private static Map<String, Coupon> coupons = new HashMap<String, Coupon>();
	private static final String logTag = CouponCache.class.getSimpleName();
	
	protected static void putCoupon(String couponId, Coupon coupon) {
		// trimCache later ages entries out by this stamp; re-adding an id replaces the entry and
		// resets its stamp.
		coupon.setAddedAt(System.currentTimeMillis());
		coupons.put(couponId, coupon);
	}
	
	/**
	 * Adds coupons to the cache.
	 * Trims cache if too large.
	 * 
	 * @param couponsToCache new coupons
	 * @return number of coupons counted as new
	 */
	public static int addCoupons(Coupon[] couponsToCache) {
		int added = 0;
		// Expiry and trimming run before the new coupons are put, so coupons passed in this call
		// are never trimmed by it.
		removeExpired();
		trimCache();
		List<String> couponIds = new ArrayList<String>(couponsToCache.length);
		for (Coupon coupon : couponsToCache) {
			if (coupon.getId() != null && !coupon.getId().isEmpty()) {
				// Checked before putCoupon, otherwise every coupon would already be found in
				// memory; e.g. three coupons, one already cached and one with a null id, return 1.
				if (!existsInDatabase(coupon.getId())) {
					added++;
				}
				putCoupon(coupon.getId(), coupon);
				couponIds.add(coupon.getId());
			}
		}
		// Runs in the background; insertIds skips ids the table already holds.
		CouponDatabase.getInstance().insertIds(couponIds);
		return added;
	}
	
	public static void removeCoupon(Coupon coupon) {
		coupons.remove(coupon.getId());
		CouponDatabase.getInstance().deleteId(coupon.getId());
	}
	
	public static List<ScoredCoupon> findNearby(Location location) {
		List<ScoredCoupon> couponsNearby = new ArrayList<ScoredCoupon>();
		// radius is approximately .5 miles (in meters)
		final float nearby = 804.0F;
		Iterator<Entry<String, Coupon>> it = coupons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Coupon> pairs = it.next();
			Coupon coupon = pairs.getValue();
			Location couponLocation = coupon.getLocation();
			if (couponLocation != null) {
				// distanceTo gives metres; coupons without a location are never returned.
				float distance = couponLocation.distanceTo(location);
				if (distance < nearby) {
					couponsNearby.add(new ScoredCoupon(coupon, distance));
				}
			}
		}
		if (couponsNearby.size() > 0) {
			// Order comes from ScoredCoupon's natural ordering.
			Collections.sort(couponsNearby);
		}
		return couponsNearby;
	}
	
	// Only consults the database for ids that are not already held in memory.
	private static boolean existsInDatabase(String couponId) {
		boolean exists = couponId != null && coupons.get(couponId) != null;
		if (couponId != null && !couponId.isEmpty() && coupons.get(couponId) == null) {
			exists = CouponDatabase.getInstance().hasCoupon(couponId);
		}
		return exists;
	}
	
	private static void removeExpired() {
		List<String> idsToDelete = new ArrayList<String>();
		// Coupons whose expiration date is null never expire here.
		Date now = Calendar.getInstance().getTime(); 
		synchronized(coupons) {
			Iterator<Coupon> it = coupons.values().iterator();
			while (it.hasNext()) {
				Coupon coupon = it.next();
				if (coupon.getExpirationDate() != null && coupon.getExpirationDate().before(now)) {
					idsToDelete.add(coupon.getId());
				}
			}
			// Ids are collected first and removed after the scan, because removing through the map
			// while iterating its values would throw ConcurrentModificationException.
			Iterator<String> expIt = idsToDelete.iterator();
			while (expIt.hasNext()) {
				coupons.remove(expIt.next());
			}
			// The same ids leave the database asynchronously; the call is made even when the list
			// is empty.
			CouponDatabase.getInstance().deleteIds(idsToDelete);
		}
	}
	
	private static void trimCache() {
		if (coupons.size() >= 500) {
			List<String> idsToDelete = new ArrayList<String>();
			// 86400000 ms is one day, so entries added more than 48 hours ago go; 172800000 still
			// fits in an int. Unlike removeExpired, these ids are removed only from memory and
			// keep their database rows.
			Date deleteBefore = new Date(System.currentTimeMillis() - 86400000 * 2);
			synchronized(coupons) {
				Iterator<Coupon> it = coupons.values().iterator();
				while (it.hasNext()) {
					Coupon coupon = it.next();
					Date addedAt = new Date(coupon.getAddedAt());
					if (addedAt.before(deleteBefore)) {
						idsToDelete.add(coupon.getId());
					}
				}
				Iterator<String> expIt = idsToDelete.iterator();
				while (expIt.hasNext()) {
					coupons.remove(expIt.next());
				}
			}
		}
		// Runs on every call, even below 500 entries; at 1000 rows it clears the whole table.
		CouponDatabase.getInstance().trimIfFull();
	}
}
