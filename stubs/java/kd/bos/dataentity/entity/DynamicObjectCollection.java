package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the host platform: the rows of an entry or a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
