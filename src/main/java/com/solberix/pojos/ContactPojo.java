/*
 * Holds a name and phone pair, fixed once built.
 */
package com.solberix.pojos;

/**
 * A contact of the phone: its name and one of its numbers.
 */
public class ContactPojo {
    public final String name;
    public final String phone;

    public ContactPojo(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    @Override
    public String toString() {
        return name;
    }
}
