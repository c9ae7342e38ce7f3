/*
 * Copies the given plots into its own list, so later changes to that collection don't show here.
 */
package unnamed;

import com.norbetix.idid.Plot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlotList {
	public List<Plot>	plots	= new ArrayList<Plot>();

	public PlotList(Collection<Plot> plots) {
		this.plots.addAll(plots);
	}
}
