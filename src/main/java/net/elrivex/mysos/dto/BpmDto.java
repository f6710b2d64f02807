/*
 * Wraps a list of BpmItem; the accessors are named getBpms/setBpms while the field is bp.
 */
package net.elrivex.mysos.dto;

import java.util.ArrayList;

public class BpmDto {

    private ArrayList<BpmItem> bp;

    public ArrayList<BpmItem> getBpms() {
        return bp;
    }

    public void setBpms(ArrayList<BpmItem> bp) {
        this.bp = bp;
    }
}
