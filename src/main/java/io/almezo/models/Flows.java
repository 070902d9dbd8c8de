/*
 * One record tying a total and remark to an order, with type display fields and a time.
 */
package io.almezo.models;

import java.util.Date;

public class Flows {
    public String remark;
    public double total;
    public Order order;
    public String flowType;
    public String typeColor;
    public String typeName;
    public Date time;
}
