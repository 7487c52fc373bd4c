/*
 * Holds an attachment's type and value strings and a Subject reference, all null initially.
 */
package com.ElroRio.subject2;

public class Attachment {
    public String type = null;
    public String value = null;

    public Subject subject = null;

}
