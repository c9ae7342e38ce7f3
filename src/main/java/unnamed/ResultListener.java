package unnamed;

// callback receiving a labelled result
public interface ResultListener {
	/**
	 * The result is passed as given; a new LabelledText has every field null.
	 */
	void onResult(LabelledText result);
}
