/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.valtarex.alterpath.common.resource;

public interface DAO {
}
