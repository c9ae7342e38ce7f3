/*
 * Abstract callback whose implementers receive a Calendar through onCalendarSet.
 */
package unnamed;

import java.util.Calendar;

public abstract class CalendarCallback{

    public abstract void onCalendarSet(Calendar calendar);

}
