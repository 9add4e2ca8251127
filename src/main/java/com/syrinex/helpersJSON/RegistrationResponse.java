package com.syrinex.helpersJSON;

import java.util.LinkedList;
import java.util.List;

/**
 * This class was created to easy Mapping JSON. The class holds the status and token of the request
 * and takes care of errors: on error the status is set to error, the response carries an error
 * message and the specific errors of the form fields.
 * <p>
 * @see com.google.gson.Gson
 *
 */
public class RegistrationResponse {

    /**
     * <p>
     * Status of the response.
     */
    private String status;

    /**
     * <p>
     * Error messages of the response.
     */
    private String error;

    /**
     * <p>
     * Error messages of the form.
     */
    private List<ErrorFiled> errors;

    /**
     * <p>
     * Token received for successful login.
     */
    private String token;

    /**
     * <p>
     * The error status.
     */
    private static final String ERROR = "Error";

    /**
     * <p>
     * Checks whether the status of the response is the error status.
     *
     * @return true if the status is the error status, false otherwise.
     */
    public boolean isError() { return status.equalsIgnoreCase(ERROR); }

    /**
     * <p>
     * Provides the errors messages of the form.
     *
     * @return The list errors.
     */
    public List<ErrorFiled> getErrors() {
        // Field errors are reported only when the status is the error status. Any other status
        // yields a new empty list. On error the parsed list is returned as is, so it may be null,
        // and changes to it affect this response.
        return isError() ? errors : new LinkedList<ErrorFiled>();
    }

    /**
     * <p>
     * Provides the APIK token received for successful login.
     *
     * @return The APIK token.
     */
    public String getApiToken() { return token; }

    /**
     * <p>
     * Provides the errors messages of the response.
     *
     * @return The error messages.
     */
    public String getError() { return error; }

    /**
     * <p>
     * An enumeration class that has all the possible causes of an error.
     */
    public enum ErrorCause {
        /**
         * getReason returns the first cause, in declaration order, whose representation equals the
         * server's reason text ignoring case. The representations must therefore stay distinct.
         */
        MISSING("Missing"), NOT_VALID("Not Valid"), NOT_FOUND("User not found"), DUPLICATE("Existing"),
        UNKNOWN("");

        /**
         * <p>
         * A string representation of the error reason description.
         */
        public final String representation;

        /**
         * <p>
         * Constructs a new <code>ErrorCause</code> instance.
         *
         * @param representation A string representation of the error reason description.
         */
        private ErrorCause(String representation) {
            this.representation = representation;
        }
    }

    /**
     * <p>
     * The class is the object that represents each validation field in the response json.
     */
    public class ErrorFiled {

        /**
         * <p>
         * validation field name.
         */
        private String field;

        /**
         * <p>
         * validation error cause.
         */
        private String reason;

        /**
         * <p>
         * Provides the name of validation field.
         *
         * @return The name of field.
         */
        public String getField() {
            return field;
        }

        /**
         * <p>
         * Provides the cause of the validation error.
         *
         * @return The matching cause, or {@code UNKNOWN} if none matches.
         */
        public ErrorCause getReason() {
            for (ErrorCause cause : ErrorCause.values()) {
                // Matching ignores case, so "missing" and "MISSING" both map to MISSING. A null
                // reason matches nothing and falls through to UNKNOWN. An empty reason matches
                // UNKNOWN's empty representation.
                if (cause.representation.equalsIgnoreCase(reason)) {
                    return cause;
                }
            }

            return ErrorCause.UNKNOWN;
        }
    }
}
