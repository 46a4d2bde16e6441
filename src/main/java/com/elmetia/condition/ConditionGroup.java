package com.elmetia.condition;

import java.util.ArrayList;

/**
 * Tracks which conditions are unmet with one bit each, so only the first 32 added conditions get
 * their own bit; `1 << index` wraps after that and the bits collide.
 */
public abstract class ConditionGroup {

    // bitmap of conditions, a set bit marks a condition that is not met
    private int mask;

    // A list of conditions
    private ArrayList<Condition> conditions = new ArrayList<Condition>();

    /**
     * update a condition
     * 
     * @param index int
     * @param conditionMet boolean
     */
    private void updateBit(int index, boolean conditionMet) {
        // indexOf gives -1 for a condition that is not in this group, and in that case the mask
        // stays unchanged.
        if (index == -1) {
            return;
        }
        if (conditionMet) {
            mask &= ~(1 << index);
        } else {
            mask |= 1 << index;
        }
    }

    /**
     * called before the group releases its conditions
     */
    protected void onRelease() {

    }

    /**
     * add a condition to the group
     * 
     * @param c Condition
     */
    public void addCondition(Condition c) {
        conditions.add(c);
        c.registerGroup(this);
        // A new condition starts out unmet until refresh or its first notification, so adding one
        // turns the group's state off. Example: with 3 conditions the third sets bit 2 (mask |=
        // 4).
        mask |= 1 << (conditions.size() - 1);
    }

    /**
     * callback while condition changed
     * 
     * @param c Condition
     * @param conditionMet boolean
     */
    protected void onConditionChanged(Condition c, boolean conditionMet) {
        updateBit(conditions.indexOf(c), conditionMet);
        // Every change re-applies the whole group: enabled only when no bit is left set.
        applyState(0 == mask);
    }

    /**
     * implemented by subclasses
     * 
     * @param metCondition true if all conditions are met
     */
    abstract protected void applyState(boolean metCondition);



    /**
     * iterates all conditions to refresh the state
     */
    public void refresh() {
        int index = 0;

        // The bit positions follow the insertion order of the list, so they match the ones set in
        // addCondition.
        for (Condition child : conditions) {
            updateBit(index, child.evaluate());
            ++index;
        }

        applyState(0 == mask);
    }

    /**
     * release all the resources about conditions
     */
    public void dispose() {
        // Subclasses drop their own references before the conditions are released.
        onRelease();

        if (conditions != null) {
            for (Condition c : conditions) {
                c.release();
            }
            // After dispose, conditions is null, so addCondition, refresh or onConditionChanged
            // would throw.
            conditions = null;
        }
    }
}
