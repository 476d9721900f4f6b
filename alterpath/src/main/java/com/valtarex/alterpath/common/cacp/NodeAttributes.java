package com.valtarex.alterpath.common.cacp;

/**
 * The attributes (permitted operations) of a CACP node.
 */
public class NodeAttributes {
    /**
     * One letter per permitted operation: g get, s set, a add, d delete, r rename, m move, h help,
     * l list.
     */
    private String ops;
    private boolean haveLengthLimit;
    private int lengthLimit;
    private String[] choices;

    /**
     * The root can only be listed.
     */
    public static final NodeAttributes rootAttributes = new NodeAttributes("l");
    
    NodeAttributes(String ops) {
        this.ops = ops;
    }
    
    private boolean have(char attr) {
        // Position doesn't matter, and letters not queried are ignored.
        return ops.indexOf(attr) >= 0;
    }

    /**
     * Return whether the node can be read.
     */
    public boolean canGet() {
        return have('g');
    }

    /**
     * Return whether the node can be set.
     */
    public boolean canSet() {
        return have('s');
    }

    /**
     * Return whether a node can be added.
     */
    public boolean canAdd() {
        return have('a');
    }

    /**
     * Return whether this node can be deleted.
     */
    public boolean canDelete() {
        return have('d');
    }

    /**
     * Return whether this node can be renamed.
     */
    public boolean canRename() {
        return have('r');
    }

    /**
     * Return whether this node can be moved.
     */
    public boolean canMove() {
        return have('m');
    }

    /**
     * Return whether there's any help available for this node.
     */
    public boolean haveHelp() {
        return have('h');
    }

    /**
     * Return whether this node can be listed.
     */
    public boolean canList() {
        return have('l');
    }

    /**
     * Return a human-readable string describing what can be done with the node.
     */
    public String toString() {
        // Example: "gl" gives "gl: Can get, Can't set, ... Can list."
        StringBuffer sb = new StringBuffer(ops);
        sb.append(": ");
        sb.append((canGet() ? "Can" : "Can't") + " get, ");
        sb.append((canSet() ? "Can" : "Can't") + " set, ");
        sb.append((canAdd() ? "Can" : "Can't") + " add, ");
        sb.append((canDelete() ? "Can" : "Can't") + " delete, ");
        sb.append((canRename() ? "Can" : "Can't") + " rename, ");
        sb.append((canMove() ? "Can" : "Can't") + " move, ");
        sb.append((haveHelp() ? "Have got" : "Haven't any") + " help, ");
        sb.append((canList() ? "Can" : "Can't") + " list.");
        // Shown only after setLengthLimit. lengthLimit() returns 0 until then.
        if (haveLengthLimit) {
            sb.append(" Max. length="+lengthLimit+".");
        }
        // choices stays null unless setChoices was called, so choices() may return null.
        if (null != choices) {
            sb.append(" Choices: [");
            for (int i=0; i<choices.length; i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(choices[i]);
            }
            sb.append("].");
        }
        return sb.toString();
    }

    void setLengthLimit(int length) {
        haveLengthLimit = true;
        lengthLimit = length;
    }

    /**
     * Return whether a length limit was returned.
     */
    public boolean haveLengthLimit() {
        return haveLengthLimit;
    }

    /**
     * Return the maximum length of the object.
     */
    public int lengthLimit() {
        return lengthLimit;
    }

    void setChoices(String[] choices) {
        // Stored without copying.
        this.choices = choices;
    }

    /**
     * Return the legal choices for an attribute.
     */
    public String[] choices() {
        return choices;
    }
}
