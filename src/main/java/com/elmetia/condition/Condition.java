package com.elmetia.condition;

import java.util.ArrayList;

public abstract class Condition {

    /**
     * a callback of Condition that provides the ability to customize external conditions for the
     * evaluate() method
     * 
     * {@link com.elmetia.condition.Condition.Validator#validate(Object, Object)} is called by
     * implementations of {@link #evaluate()}.
     */
    public interface Validator {
        /**
         * implemented by concrete validators
         * 
         * @param statement the target that is evaluated
         * @param dependency extra value for the evaluation
         * @return true if the statement is valid
         */
        boolean validate(Object statement, Object dependency);
    }

    // A list of validators for evaluate
    private ArrayList<Validator> validators = new ArrayList<Validator>();

    // the condition groups that contain this condition
    private ArrayList<ConditionGroup> groups = new ArrayList<ConditionGroup>();

    /**
     * add a Validator to evaluate
     * 
     * @param v Validator
     */
    public void addValidator(Validator v) {
        // Duplicates are ignored, so each validator runs once per evaluate.
        if (indexOfValidator(v) < 0) {
            validators.add(v);
        }
    }

    /**
     * register a condition group
     * 
     * @param g condition group
     */
    void registerGroup(ConditionGroup g) {
        // A group is registered once, so it gets one callback per notifyGroups.
        if (!groups.contains(g)) {
            groups.add(g);
        }
    }

    /**
     * implemented by subclasses
     * 
     * @return true if the condition is met
     */
    abstract public boolean evaluate();

    /**
     * reports the current evaluation result to all registered groups
     */
    public void notifyGroups() {
        // evaluate() runs again for each group. With no groups, nothing happens.
        for (ConditionGroup g : groups) {
            g.onConditionChanged(this, evaluate());
        }
    }

    /**
     * remove a given validator
     * 
     * @param r Validator
     */
    public void removeValidator(Validator r) {
        validators.remove(r);
    }

    /**
     * return the index of the given validator
     * 
     * @param r Validator
     * @return int
     */
    public int indexOfValidator(Validator r) {
        return validators.indexOf(r);
    }

    /**
     * getValidators
     * 
     * @return the value of validators
     */
    protected ArrayList<Validator> getValidators() {
        return validators;
    }

    /**
     * release resources
     */
    protected void release() {
        // After release both lists are null, so adding validators or notifying groups throws.
        if (validators != null) {
            validators.clear();
            validators = null;
        }

        if (groups != null) {
            groups.clear();
            groups = null;
        }

    }
}
