/*
 * Contract with one method, validate, which takes nothing and returns nothing.
 */
package com.valtarex.alterpath.nmm.common;

public interface FormValidation {
	 public void validate();
}
