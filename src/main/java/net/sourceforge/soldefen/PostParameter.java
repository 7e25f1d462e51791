package net.sourceforge.soldefen;

/**
 * One name/value pair of a POST form body.
 */
public class PostParameter {

	private final String name;
	private final String value;

	public PostParameter(
			String name
			, String value
			) {
		this.name = name;
		this.value = value;
	} // end constructor

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

} // end class
