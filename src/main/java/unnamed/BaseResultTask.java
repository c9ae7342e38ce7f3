/*
 * Base for background tasks that take no input, report Integer progress and yield an AbstractBase.
 */
package unnamed;

import android.os.AsyncTask;

public abstract class BaseResultTask extends AsyncTask<Void, Integer, AbstractBase> {
}
