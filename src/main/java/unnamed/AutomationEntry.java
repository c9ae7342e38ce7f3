/*
 * Pairs an Automation with its AutomationSettings, and equality depends on the automation's id
 * alone, so sets and maps treat entries with equal ids as one.
 */
package unnamed;

import com.norbetix.idid.Automation;

public class AutomationEntry
{
	public Automation automation;
	public AutomationSettings payload;
	
	public AutomationEntry(Automation automation, AutomationSettings payload)
	{
		this.automation = automation;
		this.payload = payload;
	}
	
    @Override
    public boolean equals(Object o) 
    {
    	boolean value = false;

    	if (o != null && o instanceof AutomationEntry)
    	{
			AutomationEntry entry = (AutomationEntry) o;

			// An entry without an automation id equals no entry, and hashCode then returns -1.
			if (automation != null && automation.id != null &&
				entry.automation != null && entry.automation.id != null)
			{
				if (automation.id.equals(entry.automation.id)) value = true;
			}
    	}
    	
    	return value;
    }
    
    @Override
    public int hashCode() 
    {
    	return automation == null || automation.id == null ? -1 : automation.id.hashCode();
    }
}
