/*
 * Plain public fields of one address: receiver, phone, text and two flags.
 */
package io.almezo.models;

public class Address {
    public String receiver;
    public String telephone;
    public String address;
    public String addressName;
    public boolean isDefault;
    public boolean isDelete;
}
