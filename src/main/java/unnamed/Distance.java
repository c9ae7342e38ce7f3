package unnamed;

/**
 * Numeric distance read from the "value" key; Directions replies give meters.
 */
class Distance {

	@afb(a="value")
	int value;
}
