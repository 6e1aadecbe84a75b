package com.zaldaria.confluence.builder;

/**
 * A builder operation that was refused or failed, with a message for the user.
 */
public class BuilderException extends Exception {

	public BuilderException(String message) {
		super(message);
	}
}
