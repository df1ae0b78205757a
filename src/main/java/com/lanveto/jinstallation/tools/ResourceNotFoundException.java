package com.lanveto.jinstallation.tools;

/**
 * Thrown when a resource that should be copied cannot be found.
 *
 *
 */
public class ResourceNotFoundException extends Exception {

	private static final long serialVersionUID = 6040178300667390909L;

	/**
	 * The name as given to the lookup, without the leading "/" that callers add.
	 */
	private final String resourceName;

	public ResourceNotFoundException(final String resourceName) {
		super(resourceName + " not found in resource.");
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return resourceName;
	}
}
