package com.quaretia.Tarot;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult (the error).
 */
public class IabException extends Exception {
    /**
     * Carries the response code; its message becomes the exception message.
     */
    IabResult mResult;
        
    public IabException(IabResult r) {
        this(r, null);
    }
    /**
     * Builds the IabResult from a raw response code and message.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IABResult (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
