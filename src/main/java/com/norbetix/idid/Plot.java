/*
 * A Location subclass built by copying an existing Location, with a comparator that orders plots
 * by timestamp.
 */
package com.norbetix.idid;

import android.location.Location;

import java.util.Comparator;

public class Plot extends Location {
	public Plot(Location location) {
		super(location);
	}
	
	public static class TimeComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			return compareTime((Plot) object1, (Plot) object2);
		}
		
		/**
		 * Sorts in ascending getTime() order, so 1000 comes before 2000. A null plot on either
		 * side makes the pair count as equal (0).
		 */
		public int compareTime(Plot plot1, Plot plot2) {
			int value = 0;
			
			if (plot1 != null && plot2 != null) {
				Long time1 = plot1.getTime();
				Long time2 = plot2.getTime();
				
				value = time1.compareTo(time2);
			}
			
			return value;
		}
	}
}
