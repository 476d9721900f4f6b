package com.valtarex.alterpath.nmm.common;

import com.valtarex.alterpath.common.exception.SystemException;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for manipulating java.util.Map format that is used by the TABLE
 * controller object.
 * 
 */
@SuppressWarnings("unchecked")
public class TableHelper
{

    private FormData fd;

    private String tableName;

    /**
     * Set only by initForm, and holds the form's options for this table. Every method that uses
     * it, except flush, needs initForm first.
     */
    private Map listData;

    /**
     * Maps each row id to its row, stored as either String[] or Cell[].
     */
    private Map tableData;

    /**
     * Counts successful adds and builds the "id" + rows keys. Deletes never lower it; only flush
     * resets it to zero.
     */
    private int rows;

    private int columns;

    private boolean populated;

    private static final Logger M_LOGGER = LoggerUtil.getLogger();

    public TableHelper(String tableName, int columns)
    {
        this.tableName = tableName;
        tableData = new HashMap();
        rows = 0;
        populated = false;
        this.columns = columns;
    }

    /**
     * Gets an instance of TableHelper object from session map with table's name
     * and controller entity oid as key. There can be many tables on a
     * ControllerCard. Hence table's unique name is needed to identify a table
     * completely. If the table helper is not present in session map, it creates
     * one and then adds to it to session map with key as tableName +
     * controller entity oid.
     * 
     * @param tableName
     *            ,VM_TABLE's field name
     * @param columns
     *            , no of columns VM_TABLE contains
     * @param cd
     *            , ContrlorData for the current controller card request
     * @return tableHelper,fully initialized
     */
    public static TableHelper getTableHelperObject(String tableName,
        int columns, ControllerData cd)
    {
        NmmAddonContext nmmCtx = NmmAddonContextFactory.getNmmAddonContextFactory()
            .getNmmAddonContext();

        String unitOid = "";
        try
        {
            // Any failure here, including a missing entity map or AvctOid key, is rethrown as
            // SystemException.
            unitOid = cd.getControllerEntityMap().get("AvctOid").toString();

        }
        catch (Throwable e)
        {
            String msg = "unable to find the oid of controlling unit in ";
            M_LOGGER.log(Level.SEVERE, msg, e);
            throw new SystemException(msg, e);
        }
        // For example, table "VM_TABLE" with unit oid "42" gives key "VM_TABLE42".
        String tableKey = tableName + unitOid;
        TableHelper tableHelper = null;
        // Lookup and insert share one lock on the session map, so two requests can't create
        // separate helpers for one key.
        synchronized (nmmCtx.getSessionMap())
        {
            Object table = nmmCtx.getSessionMap().get(tableKey);
            if (table instanceof TableHelper)
            {
                tableHelper = (TableHelper) table;
                if (tableHelper != null)
                {
                    // if column's don't match return a null so that a new table
                    // creation is enforced
                    if (tableHelper.columns != columns)
                    {
                        tableHelper = null;
                    }
                }

            }
            if (tableHelper == null)
            {
                tableHelper = new TableHelper(tableName, columns);
                // A stored helper with a different column count is replaced, and its rows are
                // dropped.
                nmmCtx.getSessionMap().put(tableKey, tableHelper);
            }
        }
        return tableHelper;
    }

    /**
     * 
     * This class encapsulates full detail of a TD cell.
     * 
     */
    public class Cell
    {
        /**
         * Key of the cell; displayed when there is no value.
         */
        String key;

        /**
         * Displays the value in the table.
         */
        Object value;

        public Cell()
        {

        }

        public Cell(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public Object getValue()
        {
            return value;
        }

        public void setValue(Object value)
        {
            this.value = value;
        }

    }

    /**
     * Checks if the no of columns passed in sufficient for populating a row of
     * this table .If greater than prints a severe message
     * 
     * @param columns
     * @return false if more columns than the table has, else true
     */
    private boolean columnsMatch(int columns)
    {
        // Only rows wider than the table are rejected. Shorter rows are accepted.
        if (columns > this.columns)
        {
            M_LOGGER.log(Level.SEVERE,
                "Asked to write more columns than exist in table: "
                    + tableName);
            return false;
        }
        return true;
    }

    /**
     * checks if key exists in the table.If not prints it.
     * 
     * @param key
     * @return
     */
    private boolean containsKey(String key)
    {
        if (!tableData.containsKey(key))
        {
            M_LOGGER.log(Level.INFO, "Key " + key
                + " does not exist in table: " + getTableName());
            return false;
        }
        return true;
    }

    /**
     * Method to initiate the controller card form with ControllerData, given
     * the table name and no of columns for the table.
     * 
     * @param cd
     */
    public void initForm(ControllerData cd)
    {
        this.fd = cd.getCardForm();
        this.listData = fd.getPropertyOptionsMap(tableName);

    }

    public void addRow(String[] rowContents)
    {
        // Auto ids share the key space with custom ids. A custom id such as "id2" is overwritten
        // when the counter reaches 2.
        String key = "id" + rows;

        // A too-wide row is logged and dropped, and the row count is unchanged.
        if (!columnsMatch(rowContents.length))
            return;

        tableData.put(key, rowContents);
        // Becomes true on the first add and goes back to false only in flush.
        this.populated = true;
        rows++;

    }

    public void addRow(ArrayList rowList)
    {
        addRow((String[]) rowList.toArray(new String[0]));
    }

    public void addRow(String id, ArrayList rowList)
    {
        addRow(id, (String[]) rowList.toArray(new String[0]));
    }

    public void addRow(String id, String[] rowContents)
    {
        if (!columnsMatch(rowContents.length))
            return;

        // Reusing an existing id overwrites that row but still raises the row count.
        tableData.put(id, rowContents);
        this.populated = true;
        rows++;

    }

    /**
     * Overloaded version of addRow
     * 
     * @param id
     *            - custom id for row
     * @param rowContents
     *            - Cell[]
     */
    public void addRow(String id, Cell[] rowContents)
    {

        if (!columnsMatch(rowContents.length))
            return;

        tableData.put(id, rowContents);
        this.populated = true;
        rows++;
    }

    /**
     * .Overloaded version of addRow
     * 
     * @param rowContents
     *            - Cell[]
     */
    public void addRow(Cell[] rowContents)
    {
        String key = "id" + rows;

        if (!columnsMatch(rowContents.length))
            return;

        tableData.put(key, rowContents);
        this.populated = true;
        rows++;
    }

    /**
     * Method deletes an entry from tableData based on rowId
     * 
     * @param rowId
     */
    public void deleteRow(String key)
    {
        // Needs listData from initForm; unlike flush, there is no null check here.
        if (listData.containsKey(key))
            listData.remove(key);
        tableData.remove(key);
    }

    /**
     * Removes all rows from the listData in NMM controller form.
     * 
     */
    public void flush()
    {
        if (listData != null)
            listData.clear();
        tableData.clear();
        this.populated = false;
        rows = 0;
    }

    /**
     * Given rowId,replace the existing contents with new one.
     * 
     * @param rowId
     * @param rowContents
     */
    public void setRow(String rowId, String[] rowContents)
    {
        // Only replaces an existing row. Unknown ids are logged and ignored.
        if (columnsMatch(rowContents.length) && containsKey(rowId))
        {
            tableData.put(rowId, rowContents);
            this.populated = true;
        }

    }

    /**
     * Accepts an Object type and tries to add. We just have to make sure that
     * Object is of type String[] or Cell[]
     * 
     * @param rowId
     * @param rowContents
     */
    public void setRow(String rowId, Object[] rowContents)
    {
        if (columnsMatch(rowContents.length) && containsKey(rowId))
        {
            tableData.put(rowId, rowContents);
            this.populated = true;
        }

    }

    /**
     * for the given rowId and column, replaces the existing value with new one
     * 
     * @param rowId
     * @param column
     * @param newValue
     */
    public void changeValue(String rowId, int column, String newValue)
    {
        if (columnsMatch(column) && containsKey(rowId))
        {
            // The stored array is changed in place, and setRow puts the same array back.
            String[] row = (String[]) tableData.get(rowId);
            if (column >= row.length)
                return;
            row[column] = newValue;
            setRow(rowId, row);
            this.populated = true;

        }

    }

    /**
     * for the given rowId and column, replaces the existing value with new one
     * 
     * @param rowId
     * @param column
     * @param newValue
     */
    public void changeValue(String rowId, int column, Object newValue)
    {
        if (columnsMatch(column) && containsKey(rowId))
        {
            // Rows stored as String[] get the value's text; rows stored as Cell[] get a Cell that
            // keeps the old key.
            Object[] row = (Object[]) tableData.get(rowId);
            if (column >= row.length)
                return;
            if (row instanceof String[])
                row[column] = (newValue == null) ? null : newValue.toString();
            else if (newValue instanceof Cell)
                row[column] = newValue;
            else
                row[column] = new Cell(row[column] == null ? null
                    : ((Cell) row[column]).getKey(), newValue);
            setRow(rowId, row);
            this.populated = true;

        }

    }

    /**
     * Returns the row contents, corresponding to the rowId
     * 
     * @param rowId
     * @return
     */
    public String[] getRow(String rowId)
    {

        // Returns null for an unknown id. Rows stored as Cell[] fail the cast.
        if (!containsKey(rowId))
            return null;
        else
            return (String[]) tableData.get(rowId);
    }

    /**
     * get Row of Cells,given rowId
     * 
     * @param rowId
     * @return
     */
    public Cell[] getRowOfCells(String rowId)
    {
        if (!containsKey(rowId))
            return null;
        else
            return (Cell[]) tableData.get(rowId);
    }

    /**
     * Convenient method to return the row contents in list format.
     * 
     * @param rowId
     * @return
     */
    public List getRowAsList(String rowId)
    {
        String[] arr = getRow(rowId);

        // rowId must exist, or Arrays.asList is given null. The list is backed by the stored
        // array, so writes to it change the row.
        return Arrays.asList(arr);

    }

    /**
     * Returns the row contents of multiple rows as List, as indicated by rowIds
     * 
     * @param rowIds
     * @return
     */
    public Map getRows(String[] rowIds)
    {
        HashMap map = new HashMap();
        for (int i = 0; i < rowIds.length; i++)
        {
            map.put(rowIds[i], getRowAsList(rowIds[i]));
        }
        return map;
    }

    /**
     * Gives the rowId's of this table.
     * 
     * @return
     */
    public Set getTableKeys()
    {
        // The live key set is returned, so removing from it removes rows.
        return tableData.keySet();
    }

    /**
     * returns the table's name.
     * 
     * @return
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * Method updates the ControllerCard listData with the contents of tableData
     * . This method will assume no localization will be needed.
     */
    public void drawTable()
    {
        // Only adds or overwrites entries in listData; rows deleted from tableData are not removed
        // there. Every row must be String[].
        Iterator iter = tableData.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            listData.put(key, Arrays
                .asList((String[]) tableData.get(key)));
        }
    }

    /**
     * Method updates the ControllerCard listData with the contents of tableData
     * This method will localize data that comes from [ Cell ].value.
     * getNNMProperty will be called to interpret value names in Cell.value
     */
    public void drawLocalizedTable()
    {
        Iterator iter = tableData.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            // Every row must be Cell[] here.
            Cell rowList[] = (Cell[]) tableData.get(key);
            String[] localizedRow = new String[rowList.length];
            for (int i = 0; i < rowList.length; i++)
            {
                if (rowList[i] instanceof Cell)
                {
                    String value;
                    if (rowList[i].value != null)
                        value = NmmHelper.getNNMProperty((String) rowList[i].value);
                    else
                        value = rowList[i].key;
                    localizedRow[i] = value;
                }
                else
                    return;

            }
            listData.put(key, Arrays.asList(localizedRow));
        }
    }

    public boolean isPopulated()
    {
        return populated;
    }

}
