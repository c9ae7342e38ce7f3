/*
 * Mutable holder of three public text fields: label, value and detail.
 */
package unnamed;

public class LabelledText {
	public String label;
	public String value;
	public String detail;
}
