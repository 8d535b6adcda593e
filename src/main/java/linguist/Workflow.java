package linguist;

import java.util.List;

import linguist.xliff.XLIFFUnit;

/**
 * The order in which the units of a file are worked through, and the one being checked now.
 */
public class Workflow {
    
    /** Raised while the workflow moves on without putting the unit's target on the clipboard. */
    public static boolean holdClipboardTransfer = false;
    
    private final List<XLIFFUnit> units;
    private int index = 0;
    
    public Workflow(List<XLIFFUnit> units) {
        this.units = units;
    }
    
    public XLIFFUnit getCheckTransUnit() {
        return units.isEmpty() ? null : units.get(index);
    }
    
    /** Moves to the next unit; at the last one it stays. */
    public void next() {
        if (index < units.size() - 1)
            index++;
    }
}
