package unnamed;

/**
 * Single-method callback that is handed one Boolean result; null means no result was obtained.
 */
public interface BooleanCallback {
	void onResult(Boolean value);
}
