/*
 * Base business object whose operations are placeholders for subclasses to override: insert
 * returns null, update and delete do nothing, and both finders return a new empty list. The dao
 * field stays null until setDAO is called, which assigns it a BaseDAO.
 */
package com.valtarex.alterpath.common.business;

import com.valtarex.alterpath.common.exception.ApplicationException;
import com.valtarex.alterpath.common.resource.BaseDAO;
import com.valtarex.alterpath.common.resource.DAO;
import com.valtarex.alterpath.common.to.TransferObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AbstractBusiness
{

   protected DAO dao = null;

   public Object insert(TransferObject object) throws ApplicationException
   {
      Object id = null;
      return id;
   }

   public void update(TransferObject object) throws ApplicationException
   {

   }

   public void delete(TransferObject object) throws ApplicationException
   {

   }

   public Collection findFilter(String query, Map map) throws ApplicationException
   {
      List list = new ArrayList();
      return list;
   }

   public Collection find() throws ApplicationException
   {
      return new ArrayList();
   }

   protected void setDAO()
   {
      this.dao = new BaseDAO();
   }
   
}
