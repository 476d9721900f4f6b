/*
 * Empty interface; UnitDAOFactory.createDAO casts reflectively created objects to it.
 */
package com.valtarex.alterpath.common.resource;

public interface UnitDAO {
}
