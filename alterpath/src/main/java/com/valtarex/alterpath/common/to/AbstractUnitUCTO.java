/*
 * Abstract UnitUCTO that adds no members; both constructors simply forward to UnitUCTO.
 */
package com.valtarex.alterpath.common.to;

public abstract class AbstractUnitUCTO extends UnitUCTO
{
    public AbstractUnitUCTO()
    {
        super();
    }

    public AbstractUnitUCTO(UnitUCTO unitUCTO)
    {
        super(unitUCTO);
    }
}
