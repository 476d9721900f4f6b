/*
 * Abstract business object that adds nothing to AbstractBusiness's placeholder operations.
 */
package com.valtarex.alterpath.common.business;

public abstract class ConnectionBO extends AbstractBusiness
{

}
