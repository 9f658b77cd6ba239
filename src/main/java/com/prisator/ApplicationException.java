/*
 * Unchecked exception that carries a numeric code, a description and a category alongside the
 * usual message and cause. Constructors that take a code build the message from the code, a dash
 * and the description; the others leave the code at -1, and only two constructors set the
 * category.
 */
package com.prisator;

public class ApplicationException extends RuntimeException {

    /**
     * Stays -1 when a constructor without a code is used.
     */
    private int code = -1;

    private String description = "unknown";

    private String category = "unknown";

    /**
     * Leaves the message null and all three fields at their defaults.
     */
    public  ApplicationException() {
        super();
    }

    public  ApplicationException(String descriptionString) {
        super(descriptionString);
        this.description = descriptionString;
    }

    public  ApplicationException(int codeInt, String descString) {
        // With code 404 and description "Not found" the message is "404-Not found".
        super(String.valueOf(codeInt) + "-" + descString);
        this.code = codeInt;
        this.description = descString;
    }

    public  ApplicationException(int codeVal, String descVal, Throwable cause) {
        super(String.valueOf(codeVal) + "-" + descVal, cause);
        this.code = codeVal;
        this.description = descVal;
    }

    /**
     * Only this constructor and the next replace the "unknown" category.
     */
    public  ApplicationException(String catVal, int codeLit, String descLit) {
        super(String.valueOf(codeLit) + "-" + descLit);
        this.category = catVal;
        this.code = codeLit;
        this.description = descLit;
    }

    public  ApplicationException(String catVal, int codeLit, String descLit, Throwable cause) {
        super(String.valueOf(codeLit) + "-" + descLit, cause);
        this.category = catVal;
        this.code = codeLit;
        this.description = descLit;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCategory() {
        return this.category;
    }

    @Override
    public String toString() {
        // Appends the description after the class name and message. With code 5 and description
        // "Timeout", the result is "com.prisator.ApplicationException: 5-Timeout
        // Description:Timeout". With no arguments it ends in " Description:unknown".
        String s = super.toString();
        return s + " Description:" + this.description;
    }
}
