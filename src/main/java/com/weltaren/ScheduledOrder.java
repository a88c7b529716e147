/*
 * Holds one schedule row as plain mutable fields that the alarm receiver and manager read and
 * write. The long constructor sets every field. The short one delegates to it with
 * SchedulePlan.UNTIL_STOPPED, a zero total, a zero rid and a null note.
 */
package com.weltaren;

public class ScheduledOrder {
    public long id;
    public String phone;
    public String offerCode;
    public String repeatCycle;
    /**
     * Cursor in epoch milliseconds for the next occurrence; SchedulePlan.advance treats zero or
     * less as no next run.
     */
    public long nextRunAt;
    public long lastRunAt;
    public boolean active;
    public boolean customerAuthorized;
    // runs_left = -1 keeps repeating until the plan is stopped; runs_total only
    // labels the original count ("2 of 7 left").
    public int runsLeft;
    /**
     * A total of 0, as the short constructor sets, makes SchedulePlan.describe drop the "of N"
     * part and show only the runs left.
     */
    public int runsTotal;
    public long rid;
    public String note;

    public ScheduledOrder(long id, String phone, String offerCode, String repeatCycle,
                          long nextRunAt, long lastRunAt, boolean active, boolean customerAuthorized,
                          int runsLeft, int runsTotal, long rid, String note) {
        this.id = id;
        this.phone = phone;
        this.offerCode = offerCode;
        this.repeatCycle = repeatCycle;
        this.nextRunAt = nextRunAt;
        this.lastRunAt = lastRunAt;
        this.active = active;
        this.customerAuthorized = customerAuthorized;
        this.runsLeft = runsLeft;
        this.runsTotal = runsTotal;
        this.rid = rid;
        this.note = note;
    }

    // Shorter form: repeats until stopped.
    public ScheduledOrder(long id, String phone, String offerCode, String repeatCycle,
                          long nextRunAt, long lastRunAt, boolean active, boolean customerAuthorized) {
        this(id, phone, offerCode, repeatCycle, nextRunAt, lastRunAt, active,
                customerAuthorized, SchedulePlan.UNTIL_STOPPED, 0, 0, null);
    }
}
